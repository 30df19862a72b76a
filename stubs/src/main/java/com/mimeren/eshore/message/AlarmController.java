// Stand-in for the push service client's alarm settings: takes the hour of its daily alarm (no alarm is set here).
package com.mimeren.eshore.message;

public class AlarmController {

    /** Fires the open-market check once a day at the given hour. */
    public static class OpenMarketAlarmStrategy {

        public OpenMarketAlarmStrategy(int hour) {
        }
    }
}
