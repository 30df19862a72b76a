/*
 * Application setup that starts logging, the app context and AppConfig, checks for a stored native
 * crash, then initializes tracking and the push SDK, which read AppConfig and CommonSettings and
 * so run after them. It also supplies the icon and strings that the crash-reporting base class
 * shows.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.belugaboost.wrapper.BelugaTracker;
import com.mimeren.eshore.ctsdk.Ctsdk;
import com.mimeren.eshore.message.AlarmController;
import com.mimeren.eshore.util.Constants;
import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.crashreporter.CrashReportingApplication;
import com.cybelix.game.android.crashreporter.GameBugReporter;
import com.cybelix.game.android.utils.Log;

public class GameApplicationBase extends CrashReportingApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        
        // debuggable always returns false, so logging is initialized in non-debug mode.
        Log.init(this, debuggable());
        AppContext.init(this);
        AppConfig.init(this);
        GameBugReporter.getInstance().checkNativeCrashAndEmail(null);
        
        initBeluga(getApplicationContext());
        initCtsdk(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private boolean debuggable() {
        return false;
    }

    @Override
    public String getReportEmail() {
        return "support@mail.example";
    }

    /**
     * Supplies the crash dialog icon and texts by key; the email subject is formatted with the
     * client GUID.
     */
    @Override
    public Bundle getCrashResources() {
        Bundle bundle = new Bundle();
        bundle.putInt("RES_DIALOG_ICON", getApplicationInfo().icon);
        bundle.putString("RES_DIALOG_TITLE",
                getString(R.string.crash_dialog_title));
        bundle.putString("RES_DIALOG_TEXT",
                getString(R.string.crash_dialog_message));
        bundle.putString("RES_EMAIL_SUBJECT",
                getString(R.string.report_email_title,
                        AppConfig.getInstance().getClientGUID()));
        bundle.putString("RES_EMAIL_TEXT",
                getString(R.string.report_email_text));
        bundle.putString("RES_BUTTON_REPORT",
                getString(R.string.crash_dialog_report));
        bundle.putString("RES_BUTTON_CANCEL",
                getString(R.string.crash_dialog_cancel));
        return bundle;
    }

    /**
     * Does nothing when no push app id is configured. Because the API channel is saved on first
     * use and read back later, a later change of the app id does not change the channel already
     * stored.
     */
    private void initCtsdk(Context context) {
        CommonSettings settings = CommonSettings.getSharedInstance();

        String appId = settings.getPushNotificationAppId();
        if (!TextUtils.isEmpty(appId)) {

            // the API channel is stored once and defaults to the push app id
            String ctsdkApiChannel = AppConfig.getInstance().getValue("ctsdk_api_channel", "");
            if (TextUtils.isEmpty(ctsdkApiChannel)) {
                ctsdkApiChannel = appId;
                AppConfig.getInstance().setValue("ctsdk_api_channel", ctsdkApiChannel);
            }

            Constants.CHANNEL_APP_KEY = ctsdkApiChannel;

            int notificationIcon = context.getResources().getIdentifier(
                    CommonSettings.getSharedInstance().getPushIcon(),
                    "drawable",
                    context.getPackageName()
                    );
            Ctsdk.setNotificationConfig(new Ctsdk.NotificationConfig(context, notificationIcon, "", 0, false));

            Ctsdk.setServerConfig(new Ctsdk.ServerConfig(
                    settings.getPushNotificationUrl(), settings.getOpenMarketUpdateUrl()
                    , "", ""));

            // Push checks use the configured interval with an alarm strategy built from the
            // configured hour.
            int alarmHour = settings.getPushAlarmHour();
            Ctsdk.PushMessagePolicy pushPolicy = new Ctsdk.PushMessagePolicy(
                    settings.getPushCheckingInterval(),
                    new AlarmController.OpenMarketAlarmStrategy(alarmHour));

            Ctsdk.setPushMessagePolicy(pushPolicy);

        }
    }

    /**
     * Reads BELUGA_TRACK_ID from the application's manifest meta-data and starts tracking with it
     * and the channel id.
     */
    private void initBeluga(Context context) {
        String channelId = CommonSettings.getSharedInstance().getChannelId();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
                    );
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String track_id = applicationInfo.metaData.getString("BELUGA_TRACK_ID");
        BelugaTracker.initBeluga(context, track_id, channelId);
    }
}
