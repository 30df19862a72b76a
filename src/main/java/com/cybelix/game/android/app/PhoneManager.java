package com.cybelix.game.android.app;

import android.content.Context;
import android.text.TextUtils;

import com.cybelix.game.android.annotation.CalledByJNI;
import com.cybelix.game.android.utils.SecurityUtil;

/**
 * 手机相关工具类。
 *
 */
@CalledByJNI
public class PhoneManager {

    /**
     * Return device id
     * 
     * @return
     */
    public static String getDeviceId() {
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getDeviceId(context);
    }

    /**
     * Return SIM IMSI, or "0" if unavailable
     * 
     * @return
     */
    public static String getPhoneNumber() {
        String imsi = AppUtils.getSIMIMSI();
        if (TextUtils.isEmpty(imsi)) {
            imsi = "0";
        }
        return imsi;
    }

    /**
     * Return device model
     * 
     * @return
     */
    public static String getDeviceModel() {
        return AppUtils.getDeviceModel();
    }

    /**
     * Return device language locale
     * 
     * @return
     */
    public static String getLanguage() {
        return AppUtils.getDeviceLanguage();
    }

    /**
     * Return app version name
     * 
     * @return
     */
    public static String getVersionName() {
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getVersionName(context);
    }

    /**
     * Return app version code
     * 
     * @return
     */
    public static String getVersionCode() {
        Context context = AppConfig.getInstance().getAppContext();
        return String.valueOf(AppUtils.getVersionCode(context));
    }

    /**
     * Return android release version
     * 
     * @return
     */
    public static String getAndroidVersion() {
        return AppUtils.getAndroidVersion();
    }

    /**
     * Return app channel id 
     * 
     * @return
     */
    public static String getChannelId() {
        return CommonSettings.getSharedInstance().getChannelId();
    }

    /**
     * Return current screen resolution
     * 
     * @return
     */
    public static String getResolution() {
        Context context = AppConfig.getInstance().getAppContext();
        int[] wh = AppUtils.getScreenWH(context);
        return String.format("%d*%d", wh[0], wh[1]);
    }

    /**
     * Return available internal memory
     */
    public static long getAvailableInternalMemorySize() {
        return AppUtils.getAvailableInternalMemorySize();
    }

    /**
     * Return total internal memory
     */
    public static long getTotalInternalMemorySize() {
        return AppUtils.getTotalInternalMemorySize();
    }

    /**
     * Return device unique guid 
     * 
     * @return
     */
    public static String getClientGUID() {
        return AppConfig.getInstance().getClientGUID();
    }

    /**
     * Return android id hash
     * 
     * @return
     */
    public static String getAndroidId() {
        return AppConfig.getInstance().getAndroidIdHash();
    }

    /**
     * Return push token (md5 of device id)
     * 
     * @return
     */
    public static String getPushDeviceToken() {
        return SecurityUtil.md5Hash(getDeviceId());
    }

    /**
     * Return app package name
     * 
     * @return
     */
    public static String getPackageName() {
        return AppConfig.getInstance().getAppContext().getPackageName();
    }

    /**
     * Vibrate if DeviceShake is enabled
     */
    public static void vibrate() {
        if (AppConfig.getInstance().getValue(AppConfig.KEY_ENABLE_VIRBRATE, true)) {
            Context context = AppConfig.getInstance().getAppContext();
            AppUtils.vibrate(context);
        }
    }

    /**
     * open link in browser, or download it if it is an apk
     * 
     * @param url
     */
    public static void openUrl(String url) {
        Context context = AppConfig.getInstance().getAppContext();
        if (url.endsWith(".apk")) {
            ApkDownloader.downloadApk(context, url);
        } else {
            AppUtils.openBrowser(context, url);
        }
    }

    /**
     * Return network type name
     * 
     * @return
     */
    public static String getNetworkTypeName() {
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getNetworkTypeName(context);
    }

    /**
     * Return device operator
     * @return
     */
    public static String getOperatorName() {
    	return AppUtils.getOperatorName();
    }
    
    public static String getAppName() {
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getAppName(context);
    }
	
    
    public static String getShopItemFilter()
    {
    	return CommonSettings.getSharedInstance().getShopItemFilter();
    }
    
}
