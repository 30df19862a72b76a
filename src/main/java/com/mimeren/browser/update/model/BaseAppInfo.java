package com.mimeren.browser.update.model;

/**
 * An installed app as the update service sees it.
 */
public class BaseAppInfo {

    private final String mPackageName;
    private final int mVersionCode;

    public BaseAppInfo(String packageName, int versionCode) {
        mPackageName = packageName;
        mVersionCode = versionCode;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }
}
