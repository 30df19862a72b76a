/*
 * Static entry points that forward requests to Android-side services: image picking, uninstall
 * watching, activation, file transfer, settings changes, event tracking, local notifications,
 * startup options and a web dialog. Calls that touch the UI are moved onto the main thread through
 * UIThread. The notification methods share one gate, the push-notification preference read from
 * AppConfig, so AppConfig.init must have run before they are called.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.belugaboost.wrapper.BelugaTracker;
import com.mimeren.browser.activation.ActivationManager;
import com.mimeren.eshore.message.PushNotificationManager;
import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.message.LocalPushManager;
import com.cybelix.game.android.ui.WebDialog;
import com.cybelix.game.android.utils.NetworkUtil;
import com.cybelix.game.android.utils.UIThread;

public class ClientBaseJavaExports {

    public static void onSelectImageFile() {
        // Compares the current thread id with the main looper's thread: on the main thread the
        // dialog opens at once, otherwise the call is posted to run there.
        if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            UIThread.run(new Runnable() {
                @Override
                public void run() {
                    GameActivityBase.getInstance().showSelectImageDialog();
                }
            });
        } else {
            GameActivityBase.getInstance().showSelectImageDialog();
        }
    }

    /**
     * Starts the watcher 2000 ms later on the UI thread, with the URL captured by the runnable.
     */
    public static void unstallWatcherStart(final String url) {
        UIThread.runDelayed(new Runnable() {
            @Override
            public void run() {
                GameActivityBase.getInstance().uninstallWatcherStart(url);
            }
        }, 2000);
    }

    /**
     * Does nothing when the listener reports that activation should be skipped; otherwise
     * activateAsync runs on the UI thread with the channel id and the shared listener as callback.
     */
    public static void completeActivation() {
        if (!GameActivationListener.getInstance().shouldSkipActivation()) {
            UIThread.run(new Runnable() {
                @Override
                public void run() {
                    ActivationManager.activateAsync(AppContext.getInstance(),
                            CommonSettings.getSharedInstance().getChannelId(), false, false, true,
                            GameActivationListener.getInstance());
                }
            });
        }
    }

    public static boolean uploadFile(String path, String url) {
        return NetworkUtil.uploadFile(path, url);
    }

    public static boolean downloadFile(String url, String path) {
        return NetworkUtil.downloadFile(url, path);
    }

    /**
     * Only two keys have an effect: KEY_KEEP_SCREEN_ON, matched exactly, and
     * KEY_PUSH_NOTIFICATION_ENABLE, matched ignoring case, which starts or stops the push service.
     * All other keys are ignored.
     */
    public static void onSettingsChanged(String key, boolean value) {
        if (AppConfig.KEY_KEEP_SCREEN_ON.equals(key)) {
            AppUtils.keepScreenOn(GameActivityBase.getInstance(), value);
        } else if (AppConfig.KEY_PUSH_NOTIFICATION_ENABLE.equalsIgnoreCase(key)) {
            if (value) {
                PushNotificationManager.start(GameActivityBase.getInstance(), true, null);
            } else {
                PushNotificationManager.stop(GameActivityBase.getInstance());
            }
        }
    }

    public static void trackEvent(String category, String action, String label, int value) {
        BelugaTracker.trackEvent(category, action, label, value);
    }

    /**
     * Schedules a local notification with the given interval; a null or empty title is replaced
     * with the app name. Nothing is sent when the push preference is false, and an unset
     * preference counts as true.
     */
    public static void sendNotification(String title, String message, int interval) {
        AppConfig config = AppConfig.getInstance();

        Context activity = GameActivityBase.getInstance();
        String notificationTitle = TextUtils.isEmpty(title) ? AppUtils.getAppName(activity) : title;
        if (config.getValue(AppConfig.KEY_PUSH_NOTIFICATION_ENABLE, true)) {
            LocalPushManager.startLocalPushForceEx(activity,
                    notificationTitle, message, interval);
        }
    }

    /**
     * Same title fallback and preference gate as above; the window is given as start and end
     * hours, with a random-time flag and the notNextDay option.
     */
    public static void sendNotification(String title, String message,
            int startTimeHours, int endTimeHours, boolean isRandom, boolean notNextDay) {
        AppConfig config = AppConfig.getInstance();

        Context activity = GameActivityBase.getInstance();
        String notificationTitle = TextUtils.isEmpty(title) ? AppUtils.getAppName(activity) : title;
        if (config.getValue(AppConfig.KEY_PUSH_NOTIFICATION_ENABLE, true)) {
            LocalPushManager.startLocalPushForceEx(activity,
                    notificationTitle, message, startTimeHours, endTimeHours, isRandom, notNextDay);
        }
    }

    /**
     * Differs from the overload above only in its last argument: an int addSeconds instead of the
     * boolean notNextDay, and that type decides which overload a caller reaches.
     */
    public static void sendNotification(String title, String message,
            int startTimeHours, int endTimeHours, boolean isRandom, int addSeconds) {
        AppConfig config = AppConfig.getInstance();

        Context activity = GameActivityBase.getInstance();
        String notificationTitle = TextUtils.isEmpty(title) ? AppUtils.getAppName(activity) : title;
        if (config.getValue(AppConfig.KEY_PUSH_NOTIFICATION_ENABLE, true)) {
            LocalPushManager.startLocalPushForceEx(activity,
                    notificationTitle, message, startTimeHours, endTimeHours, isRandom, addSeconds);
        }
    }

    /**
     * Same handling as the overloads above, but the day delay goes to
     * startLocalPushForceExDelayDays.
     */
    public static void sendNotificationDelayDays(String title, String message,
            int startTimeHours, int endTimeHours, boolean isRandom, int delayDays) {
        AppConfig config = AppConfig.getInstance();

        Context activity = GameActivityBase.getInstance();
        String notificationTitle = TextUtils.isEmpty(title) ? AppUtils.getAppName(activity) : title;
        if (config.getValue(AppConfig.KEY_PUSH_NOTIFICATION_ENABLE, true)) {
            LocalPushManager.startLocalPushForceExDelayDays(activity,
                    notificationTitle, message, startTimeHours, endTimeHours, isRandom, delayDays);
        }
    }

    /**
     * Builds a new StartupOptions on each call from the game server address and port in
     * CommonSettings; the port is 0 when game.port is missing.
     */
    public static StartupOptions getStartupOptions() {
        final StartupOptions options = new StartupOptions();

        final CommonSettings appSettings = CommonSettings.getSharedInstance();
        options.serverAddress = appSettings.getGameServerAddress();
        options.serverPort = appSettings.getGameServerPort();

        return options;
    }

    public static void showWebviewBroad(final String url)
    {
        UIThread.run(new Runnable() {

            @Override
            public void run() {
                Context context = GameActivityBase.getInstance();

                // Without a network connection the user sees a toast and no dialog is built.
                if (!NetworkUtil.isConnected(context)) {
                    Toast.makeText(context, "抱歉，当前无网络连接！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The dialog style is looked up by name at runtime; getIdentifier returns 0 if the
                // package has no such style.
                int themeId = context.getResources().getIdentifier("Transparent_Dialog",
                "style", context.getPackageName());
                WebDialog dialog = new WebDialog(context, themeId);
                dialog.setRequestUrl(url);
                dialog.show();
            }
        });
    }
}
