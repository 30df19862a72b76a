/*
 * Caches this app's package name and version code in a lazily built singleton, so later reads skip
 * the package manager.
 */
package com.cybelix.game.android;

import com.cybelix.game.android.app.AppUtils;

/**
 * This app's package name and version code, read once from the application context.
 */
public class Configuration {

    private static Configuration sInstance;

    private final String mPackageName;
    private final int mVersionCode;

    /**
     * Synchronized so that concurrent first calls build one instance. AppContext.init must already
     * have run, because the constructor reads that context.
     */
    public static synchronized Configuration getInstance() {
        if (sInstance == null) {
            sInstance = new Configuration();
        }
        return sInstance;
    }

    private Configuration() {
        mPackageName = AppContext.getInstance().getPackageName();
        mVersionCode = AppUtils.getVersionCode(AppContext.getInstance());
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }
}
