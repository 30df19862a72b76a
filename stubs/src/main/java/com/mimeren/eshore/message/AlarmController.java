// Stand-in for the push service client's alarm settings: keeps the hour of its daily alarm.
package com.mimeren.eshore.message;

public class AlarmController {

    /** Fires the open-market check once a day at the given hour. */
    public static class OpenMarketAlarmStrategy {
        private final int mHour;

        public OpenMarketAlarmStrategy(int hour) {
            mHour = hour;
        }

        @Override
        public String toString() {
            return "daily at " + mHour + ":00";
        }
    }
}
