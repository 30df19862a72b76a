/*
 * Gathers the installed-app list and device details given at construction and turns them into the
 * JSON body of an update check. toJsonObject() puts this app's own package and version at the top
 * level, read from the Configuration instance at call time. After them come one object per listed
 * app, then the device fields and the auto flag. setAuto() must be called before toJsonObject()
 * for its value to be included.
 */
package com.mimeren.browser.update.model;

import com.cybelix.game.android.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the update check's request: the installed apps, the device, and this app's package and
 * version.
 */
public class UpdateServiceUrlBuilder {

    private final List<BaseAppInfo> mApps;
    private final String mAndroidIdHash;
    private final String mOsType;
    private final String mOsVersion;
    private final int mScreenWidth;
    private final int mScreenHeight;
    private final String mCpuName;
    private final String mModel;
    private final String mRom;
    /**
     * Not final, and false until setAuto() is called.
     */
    private boolean mAuto;

    public UpdateServiceUrlBuilder(List<BaseAppInfo> apps, String androidIdHash, String osType,
            String osVersion, int screenWidth, int screenHeight, String cpuName, String model,
            String rom) {
        mApps = apps;
        mAndroidIdHash = androidIdHash;
        mOsType = osType;
        mOsVersion = osVersion;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mCpuName = cpuName;
        mModel = model;
        mRom = rom;
    }

    /** Whether the check was started by the app rather than by the user. */
    public void setAuto(boolean auto) {
        mAuto = auto;
    }

    public JSONObject toJsonObject() throws JSONException {
        // Each app uses the same package_name and version_code keys as the top level. An empty
        // list gives "apps": [], and a null string anywhere drops its key.
        JSONArray apps = new JSONArray();
        for (BaseAppInfo app : mApps) {
            apps.put(new JSONObject()
                    .put("package_name", app.getPackageName())
                    .put("version_code", app.getVersionCode()));
        }
        Configuration conf = Configuration.getInstance();
        return new JSONObject()
                .put("package_name", conf.getPackageName())
                .put("version_code", conf.getVersionCode())
                .put("apps", apps)
                .put("android_id_hash", mAndroidIdHash)
                .put("os_type", mOsType)
                .put("os_version", mOsVersion)
                .put("screen_width", mScreenWidth)
                .put("screen_height", mScreenHeight)
                .put("cpu", mCpuName)
                .put("model", mModel)
                .put("rom", mRom)
                .put("auto", mAuto);
    }
}
