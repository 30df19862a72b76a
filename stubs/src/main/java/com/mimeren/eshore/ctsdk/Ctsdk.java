// Stand-in for the push service client's configuration: takes what the app configures (no client runs here to use it).
package com.mimeren.eshore.ctsdk;

import android.content.Context;

import com.mimeren.eshore.message.AlarmController;

public class Ctsdk {

    public static void setNotificationConfig(NotificationConfig config) {
    }

    public static void setServerConfig(ServerConfig config) {
    }

    public static void setPushMessagePolicy(PushMessagePolicy policy) {
    }

    /** How pushed messages are shown in the status bar. */
    public static class NotificationConfig {

        public NotificationConfig(Context context, int iconId, String title, int defaults,
                boolean ongoing) {
        }
    }

    /** Where the client fetches messages and open-market updates. */
    public static class ServerConfig {

        public ServerConfig(String pushUrl, String updateUrl, String backupPushUrl,
                String backupUpdateUrl) {
        }
    }

    /** How often the client polls, and when its daily open-market alarm fires. */
    public static class PushMessagePolicy {

        public PushMessagePolicy(int checkInterval,
                AlarmController.OpenMarketAlarmStrategy alarmStrategy) {
        }
    }
}
