/*
 * Keeps app-wide settings in a private SharedPreferences file and offers typed getters and setters
 * over it, plus install time, identifiers and version info. init(context) must run once before
 * getInstance, which throws otherwise. init builds the single instance, whose constructor fills
 * first-launch values, and then initialises the SdcardManager behind the path and temp-dir
 * methods. Every setter writes with commit(), so each call blocks until the value is written.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cybelix.game.android.annotation.CalledByJNI;
import com.cybelix.game.android.utils.SecurityUtil;

import java.io.File;
import java.io.IOException;

@CalledByJNI
public class AppConfig {

    private static final String PRE_FILE = "config.xml";

    private static final String FIRST_LAUNCH = "first_laucher";

    public static final String KEY_ANDROID_ID_HASH = "AndroidIDHash";

    public static final String KEY_CLIENT_GUID = "ClientGUID";

    public static final String KEY_ENABLE_SOUND = "music";

    public static final String KEY_ENABLE_SFX = "sfx";

    public static final String KEY_ENABLE_VIRBRATE = "DeviceShake";

    public static final String KEY_KEEP_SCREEN_ON = "KeepScreenOn";

    public static final String KEY_INSTALL_TIME = "InstallationTime";

    public static final String KEY_PUSH_NOTIFICATION_ENABLE = "push_notification_enable";

    /**
     * Created once by init and returned by getInstance; both methods are synchronized on the
     * class.
     */
    private static AppConfig sInstance;

    private final Context mContext;

    private final SharedPreferences mPreferences;

    private final SdcardManager mSdcardManager;

    /**
     * Cache for getAndroidIdHash, filled on its first call.
     */
    private String mAndroidIdHash;

    /**
     * Keeps its default of 0, and mVersionName stays null, if the package lookup in the
     * constructor fails.
     */
    private int mVersionCode;

    private String mVersionName;

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new AppConfig(context);
            // SdcardManager.init runs only after the constructor returns, so the constructor must
            // not use the resource, cache or temp directories.
            sInstance.mSdcardManager.init();
        }
    }

    public static synchronized AppConfig getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("please first call init(context)");
        }

        return sInstance;
    }

    private AppConfig(Context context) {
        mContext = context;
        mSdcardManager = new SdcardManager();
        mPreferences = mContext.getSharedPreferences(PRE_FILE, Context.MODE_PRIVATE);

        // On first launch, record install time and generate client identifiers
        if (isFirstLaunch()) {
            // The block runs only while no install time is stored, so the GUIDs are generated
            // once, even though the first-launch flag stays true until saveFirstLaunch(false) is
            // called.
            if (!mPreferences.contains(KEY_INSTALL_TIME)) {
                if (!mPreferences.contains(KEY_INSTALL_TIME)) {
                    mPreferences.edit()
                            .putLong(KEY_INSTALL_TIME, System.currentTimeMillis()).commit();
                }

                if (!mPreferences.contains(KEY_CLIENT_GUID)) {
                    mPreferences.edit()
                            .putString(KEY_CLIENT_GUID, SecurityUtil.generateGUID()).commit();
                }

                // Stores a freshly generated GUID under this key; getAndroidIdHash computes its
                // own value without reading this entry.
                if (!mPreferences.contains(KEY_ANDROID_ID_HASH)) {
                    mPreferences.edit()
                            .putString(KEY_ANDROID_ID_HASH, SecurityUtil.generateGUID()).commit();
                }
            }
        }

        final PackageManager pm = context.getPackageManager();
        PackageInfo info;
        // On NameNotFoundException the stack trace is printed and the version fields keep their
        // defaults.
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
            mVersionCode = info.versionCode;
            mVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the MD5 hash of the device ANDROID_ID, or of the client GUID when that ID is empty.
     * The result is cached in mAndroidIdHash for the rest of the process.
     */
    public String getAndroidIdHash() {
        if (TextUtils.isEmpty(mAndroidIdHash)) {
            String androidId = Settings.Secure
                    .getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(androidId)) {
                androidId = getClientGUID();
            }
            mAndroidIdHash = SecurityUtil.md5Hash(androidId);
        }

        return mAndroidIdHash;
    }

    public Context getAppContext() {
        return mContext;
    }

    public String getResourcePath() {
        return mSdcardManager.getResourceDir().getAbsolutePath();
    }

    public String getCachePath(String name) {
        return mSdcardManager.getCacheDir(name);
    }

    /**
     * Returns true only when something was created. It returns false for a null path, on an
     * IOException, or when the file or directory already exists, since mkdirs and createNewFile
     * both return false then. With isDirectory true, missing parent directories are created as
     * well.
     */
    public boolean createFile(String filepath, boolean isDirectory) {
        boolean result = false;

        if (filepath == null) {
            Log.e("AppConfig", "create file failed, file is null");
        } else {
            File file = new File(filepath);
            try {
                result = isDirectory ? file.mkdirs() : file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A null path is ignored and the result of delete is discarded, so failures go unreported.
     */
    public void deleteFilePath(String filepath) {
        if (filepath != null) {
            new File(filepath).delete();
        }
    }

    public SharedPreferences getSharedPreferences() {
        return mPreferences;
    }

    /**
     * Defaults to true, so it reports a first launch until saveFirstLaunch(false) stores
     * otherwise.
     */
    public boolean isFirstLaunch() {
        return mPreferences.getBoolean(FIRST_LAUNCH, true);
    }

    public void saveFirstLaunch(boolean enable) {
        mPreferences.edit().putBoolean(FIRST_LAUNCH, enable).commit();
    }

    /**
     * Each overload uses the matching SharedPreferences getter; reading a key that was stored with
     * another type throws ClassCastException.
     */
    public int getValue(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public boolean getValue(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public long getValue(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public float getValue(String key, float defValue) {
        return mPreferences.getFloat(key, defValue);
    }

    /**
     * Doubles are stored and read as floats, so precision drops: setValue(key, 0.1) followed by
     * getValue(key, 0.0) returns about 0.10000000149.
     */
    public double getValue(String key, double defValue) {
        return mPreferences.getFloat(key, (float)defValue);
    }

    public String getValue(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    /**
     * Only the boolean and String setters log the key and value.
     */
    public void setValue(String key, boolean value) {
        Log.d("AppConfig", String.format("SetValue key:%s, value:%s\n", key, value));

        mPreferences.edit().putBoolean(key, value).commit();
    }

    public void setValue(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void setValue(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public void setValue(String key, double value) {
        mPreferences.edit().putFloat(key, (float)value).commit();
    }

    public void setValue(String key, String value) {
        Log.d("AppConfig", String.format("SetValue key:%s, value:%s\n", key, value));

        mPreferences.edit().putString(key, value).commit();
    }

    public boolean isPushNotificationEnabled() {
        return mPreferences.getBoolean(KEY_PUSH_NOTIFICATION_ENABLE, true);
    }

    public void savePushNotificationEnable(boolean enable) {
        mPreferences.edit().putBoolean(KEY_PUSH_NOTIFICATION_ENABLE, enable).commit();
    }

    /**
     * Returns 0 if the constructor never recorded an install time.
     */
    public long getInstallTime() {
        return mPreferences.getLong(KEY_INSTALL_TIME, 0);
    }

    /**
     * Returns an empty string when no GUID has been stored.
     */
    public String getClientGUID() {
        return mPreferences.getString(KEY_CLIENT_GUID, "");
    }

    public File getTempDir()
    {
        return mSdcardManager.getTempDir();
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }
}
