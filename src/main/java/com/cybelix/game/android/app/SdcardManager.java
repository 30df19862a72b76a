/*
 * Picks the game's files root and cache root once, preferring the external app dirs when external
 * storage is mounted. It derives a "resources" dir under the files root and a "temp" dir under the
 * cache root. The constructor only computes paths; init creates the two fixed dirs, while
 * getCacheDir creates its named sub-dir on each call.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.os.Environment;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.Log;

import java.io.File;

/**
 * The game's working directories: on the external storage's app dirs when it is mounted, else in
 * the internal files and cache dirs.
 */
class SdcardManager {

    private static final String TAG = "SdcardManager";

    private final File mFilesRoot;
    private final File mCacheRoot;
    private final File mResourceDir;
    private final File mTempDir;

    SdcardManager() {
        Context context = AppContext.getInstance();
        File filesRoot = null;
        File cacheRoot = null;
        // getExternalFilesDir and getExternalCacheDir can still return null while storage is
        // mounted, so each root falls back to internal storage on its own.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            filesRoot = context.getExternalFilesDir(null);
            cacheRoot = context.getExternalCacheDir();
        }
        mFilesRoot = filesRoot != null ? filesRoot : context.getFilesDir();
        mCacheRoot = cacheRoot != null ? cacheRoot : context.getCacheDir();
        mResourceDir = new File(mFilesRoot, "resources");
        mTempDir = new File(mCacheRoot, "temp");
    }

    void init() {
        mkdirs(mResourceDir);
        mkdirs(mTempDir);
    }

    File getResourceDir() {
        return mResourceDir;
    }

    File getTempDir() {
        return mTempDir;
    }

    /**
     * Path of the named cache sub-dir, created if needed.
     */
    String getCacheDir(String name) {
        File dir = new File(mCacheRoot, name);
        mkdirs(dir);
        return dir.getAbsolutePath();
    }

    private static void mkdirs(File dir) {
        // Checking isDirectory first keeps an existing dir from being logged, since mkdirs returns
        // false when it creates nothing. A real failure is only logged.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
    }
}
