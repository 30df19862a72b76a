// Stand-in for the push service client's configuration: keeps what the app configures and logs it.
package com.mimeren.eshore.ctsdk;

import android.content.Context;

import com.cybelix.game.android.utils.Log;
import com.mimeren.eshore.message.AlarmController;
import com.mimeren.eshore.util.Constants;

public class Ctsdk {

    private static final String TAG = "Ctsdk";

    private static NotificationConfig sNotificationConfig;
    private static ServerConfig sServerConfig;
    private static PushMessagePolicy sPushMessagePolicy;

    public static synchronized void setNotificationConfig(NotificationConfig config) {
        sNotificationConfig = config;
        Log.i(TAG, "notification config: " + config);
    }

    public static synchronized void setServerConfig(ServerConfig config) {
        sServerConfig = config;
        Log.i(TAG, "server config: " + config + ", channel " + Constants.CHANNEL_APP_KEY);
    }

    public static synchronized void setPushMessagePolicy(PushMessagePolicy policy) {
        sPushMessagePolicy = policy;
        Log.i(TAG, "push message policy: " + policy);
    }

    /** How pushed messages are shown in the status bar. */
    public static class NotificationConfig {
        private final Context mContext;
        private final int mIconId;
        private final String mTitle;
        private final int mDefaults;
        private final boolean mOngoing;

        public NotificationConfig(Context context, int iconId, String title, int defaults,
                boolean ongoing) {
            mContext = context;
            mIconId = iconId;
            mTitle = title;
            mDefaults = defaults;
            mOngoing = ongoing;
        }

        @Override
        public String toString() {
            return mContext.getPackageName() + " icon=" + mIconId + " title=" + mTitle
                    + " defaults=" + mDefaults + " ongoing=" + mOngoing;
        }
    }

    /** Where the client fetches messages and open-market updates. */
    public static class ServerConfig {
        private final String mPushUrl;
        private final String mUpdateUrl;
        private final String mBackupPushUrl;
        private final String mBackupUpdateUrl;

        public ServerConfig(String pushUrl, String updateUrl, String backupPushUrl,
                String backupUpdateUrl) {
            mPushUrl = pushUrl;
            mUpdateUrl = updateUrl;
            mBackupPushUrl = backupPushUrl;
            mBackupUpdateUrl = backupUpdateUrl;
        }

        @Override
        public String toString() {
            return "push=" + mPushUrl + " update=" + mUpdateUrl + " backup push="
                    + mBackupPushUrl + " backup update=" + mBackupUpdateUrl;
        }
    }

    /** How often the client polls, and when its daily open-market alarm fires. */
    public static class PushMessagePolicy {
        private final int mCheckInterval;
        private final AlarmController.OpenMarketAlarmStrategy mAlarmStrategy;

        public PushMessagePolicy(int checkInterval,
                AlarmController.OpenMarketAlarmStrategy alarmStrategy) {
            mCheckInterval = checkInterval;
            mAlarmStrategy = alarmStrategy;
        }

        @Override
        public String toString() {
            return "interval=" + mCheckInterval + "ms alarm=" + mAlarmStrategy;
        }
    }
}
