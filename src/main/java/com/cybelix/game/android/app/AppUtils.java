/*
 * Static helpers that read device, SIM, network and package facts through Android system services,
 * plus a few actions: opening a browser, sending an SMS, vibrating and keeping the screen on. The
 * SIM and operator methods that take no Context read it from AppContext, so AppContext.init must
 * run first. Package facts all go through getPackageInfo, which returns an empty PackageInfo when
 * the app's own package can't be found.
 */
package com.cybelix.game.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cybelix.game.android.ActivityUtils;
import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.crashreporter.ErrorReporter;
import com.cybelix.game.android.utils.Log;

import java.util.Locale;

/**
 * Device and package facts, read through the Android APIs.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    private static final long VIBRATE_MILLIS = 200;

    /**
     * Prefixes that isSimOperator matches against the SIM operator string; a code matches when the
     * operator starts with it.
     */
    private static final String[] CHINA_MOBILE = { "46000", "46002", "46007" };
    private static final String[] CHINA_UNICOM = { "46001", "46006" };
    private static final String[] CHINA_TELECOM = { "46003", "46005", "46011" };

    public static boolean isChinaMobile() {
        return isSimOperator(CHINA_MOBILE);
    }

    public static boolean isChinaTelcom() {
        return isSimOperator(CHINA_TELECOM);
    }

    public static boolean isChinaUnicon() {
        return isSimOperator(CHINA_UNICOM);
    }

    /**
     * Returns false for a null or empty operator string, and true at the first listed code that
     * the operator string starts with.
     */
    private static boolean isSimOperator(String[] codes) {
        String operator = getTelephonyManager(AppContext.getInstance()).getSimOperator();
        if (!TextUtils.isEmpty(operator)) {
            for (String code : codes) {
                if (operator.startsWith(code)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "own package not found", e);
            // The empty PackageInfo keeps its field defaults, so callers then get versionCode 0, a
            // null versionName and 0 for both install times.
            return new PackageInfo();
        }
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static long getFirstInstallTime(Context context) {
        return getPackageInfo(context).firstInstallTime;
    }

    public static long getLastUpdateTime(Context context) {
        return getPackageInfo(context).lastUpdateTime;
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
                .toString();
    }

    /**
     * {width, height} of the display in pixels.
     */
    public static int[] getScreenWH(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The result is a new two-element array, e.g. {1080, 1920} for a display 1080 pixels wide
        // and 1920 high.
        wm.getDefaultDisplay().getMetrics(metrics);
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The default locale, e.g. "zh_CN".
     */
    public static String getDeviceLanguage() {
        // Locale.toString joins language and country with an underscore, and gives only the
        // language, e.g. "en", when no country is set.
        return Locale.getDefault().toString();
    }

    /**
     * The phone's IMEI/MEID; the Android id when the phone gives none (no telephony, or no
     * permission to read it); the client GUID when there is neither.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            // Without the phone-state permission getDeviceId throws SecurityException. That case
            // is logged and falls through to the Android id, as an empty result does.
            deviceId = getTelephonyManager(context).getDeviceId();
        } catch (SecurityException e) {
            Log.w(TAG, e);
        }
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        // An empty Android id counts the same as a missing one.
        return TextUtils.isEmpty(deviceId) ? AppConfig.getInstance().getClientGUID() : deviceId;
    }

    /**
     * The SIM's IMSI, or "" when there is no SIM or it may not be read.
     */
    public static String getSIMIMSI() {
        String imsi = null;
        try {
            // getSubscriberId may also return null, e.g. with no SIM; both that and a permission
            // failure end as "".
            imsi = getTelephonyManager(AppContext.getInstance()).getSubscriberId();
        } catch (SecurityException e) {
            Log.w(TAG, e);
        }
        return imsi == null ? "" : imsi;
    }

    public static String getOperatorName() {
        return getTelephonyManager(AppContext.getInstance()).getSimOperatorName();
    }

    /**
     * "WIFI", the mobile sub-type (e.g. "LTE"), another type name, or "none" when offline.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and a network that
        // is still connecting is not connected; both cases report "none".
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // A mobile network with no sub-type name falls through to its type name, e.g. "MOBILE".
        // Any non-mobile network, such as WiFi, takes its type name, e.g. "WIFI".
        if (info.getType() == ConnectivityManager.TYPE_MOBILE
                && !TextUtils.isEmpty(info.getSubtypeName())) {
            return info.getSubtypeName();
        }
        return info.getTypeName();
    }

    public static long getAvailableInternalMemorySize() {
        return ErrorReporter.getAvailableInternalMemorySize();
    }

    public static long getTotalInternalMemorySize() {
        return ErrorReporter.getTotalInternalMemorySize();
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on the activity's window, on its UI thread.
     */
    public static void keepScreenOn(final Activity activity, final boolean on) {
        // runOnUiThread runs the change at once when already on the UI thread and posts it
        // otherwise, so callers on other threads can use this method while the window is still
        // touched only on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static void openBrowser(Context context, String url) {
        // Uri.parse does not validate the url. When no app can view it, ActivityUtils only logs,
        // and a non-Activity context starts the browser in a new task.
        ActivityUtils.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Sends a text message as one part.
     *
     * @param simSlot the SIM to send from, 1 for the first; the default SIM sends when that slot
     *            has no active subscription
     */
    public static void sendSMS(Context context, int simSlot, String number, String message) {
        try {
            // A null service-centre address uses the default centre. The null sent and delivery
            // intents mean no later report of whether the message went out or arrived.
            getSmsManager(context, simSlot).sendTextMessage(number, null, message, null, null);
            Log.d(TAG, "SMS sent to %s", number);
        } catch (Exception e) {
            Log.e(TAG, "sending SMS failed", e);
        }
    }

    private static SmsManager getSmsManager(Context context, int simSlot) {
        // SubscriptionManager and per-subscription SmsManager exist from API 22; older devices
        // always send through the default SmsManager.
        if (Build.VERSION.SDK_INT >= 22) {
            try {
                SubscriptionInfo info = SubscriptionManager.from(context)
                        .getActiveSubscriptionInfoForSimSlotIndex(simSlot - 1);
                // A null info (an empty slot or no subscription on it) and a SecurityException
                // both fall through to the default SmsManager.
                if (info != null) {
                    return SmsManager.getSmsManagerForSubscriptionId(info.getSubscriptionId());
                }
            } catch (SecurityException e) {
                Log.w(TAG, e);
            }
        }
        return SmsManager.getDefault();
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_MILLIS);
    }
}
