/*
 * Runs this app's self-update through one instance made by init and fetched by getInstance, which
 * throws until init has run. requireAutoUpdate sends the installed apps to the update service on a
 * background task, keeps only entries for this package with a higher version code than the running
 * one, and shows the update dialog for them on the UI thread. autoDownloadUpdate saves the package
 * into the download directory, starts the install screen and reports timing to the tracker. The
 * other methods keep the saved entry, latest hash and pending file path in one private preferences
 * file.
 */
package com.cybelix.update;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cybelix.game.android.Configuration;
import com.cybelix.game.android.UIUtil;
import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.NetworkUtil;
import com.mimeren.browser.update.IUpdateTracker;
import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.browser.update.model.MergedInfo;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.update.service.UpdateServiceException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the self-update: checks the update service, shows the update dialog for a newer version of
 * this app, downloads the package and hands it to InstallActivity. What it learns is kept in
 * SharedPreferences.
 */
public class DolphinUpdateManager {

    private static final String TAG = "DolphinUpdateManager";

    private static final String PREFS_NAME = "dolphin_update";
    private static final String KEY_UPDATE_DATA = "update_data";
    private static final String KEY_LATEST_HASH = "latest_hash";
    private static final String KEY_UPDATE_FILE_PATH = "update_file_path";

    private static DolphinUpdateManager sInstance;

    private final Context mContext;
    private final DolphinUpdateServiceClient mClient;
    private final IUpdateTracker mTracker;
    private final SharedPreferences mPreferences;

    /** Replaces any earlier instance; context shows the dialogs. */
    public static synchronized void init(Context context, DolphinUpdateServiceConfiguration config) {
        sInstance = new DolphinUpdateManager(context, config);
    }

    public static synchronized DolphinUpdateManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("please first call init(context, config)");
        }
        return sInstance;
    }

    private DolphinUpdateManager(Context context, DolphinUpdateServiceConfiguration config) {
        mContext = context;
        mClient = new DolphinUpdateServiceClient(config);
        mTracker = new DolphinUpdateTracker();
        // Preferences come from the application context, so every instance uses the same file
        // whichever context init received.
        mPreferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Checks for updates in the background; call on the UI thread. */
    public void requireAutoUpdate() {
        // Recorded before the check runs, so it counts even when the check fails or finds nothing.
        mTracker.trackUpdateType(true);
        new AsyncTask<Void, Void, MergedInfo>() {
            @Override
            protected MergedInfo doInBackground(Void... params) {
                try {
                    // The package scan and the service request both run here, off the UI thread.
                    return findNewerVersions(mClient.getUpdateInfo(true, getInstalledApps()));
                } catch (UpdateServiceException e) {
                    Log.w(TAG, "update check failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MergedInfo info) {
                if (info == null) {
                    return;
                }
                Dialog dialog = new UpdateDialogBuilder(mContext, info).create();
                // create may return null, and then no dialog is shown.
                if (dialog != null) {
                    UIUtil.showDialogSafe(dialog);
                }
            }
        }.execute();
    }

    /** @return the entries for a newer version of this app, or null if there are none */
    private static MergedInfo findNewerVersions(List<UpdateInfo> updates) {
        Configuration conf = Configuration.getInstance();
        List<UpdateInfo> newer = new ArrayList<UpdateInfo>();
        for (UpdateInfo info : updates) {
            // Example: with running version code 12, an entry for this package at 13 is kept,
            // while one at 12 or for another package is dropped.
            if (TextUtils.equals(info.getPackageName(), conf.getPackageName())
                    && info.getVersionCode() > conf.getVersionCode()) {
                newer.add(info);
            }
        }
        // An empty result becomes null, so onPostExecute has one value to test.
        return newer.isEmpty() ? null : new MergedInfo(newer);
    }

    /** The installed apps, this one included. */
    private List<BaseAppInfo> getInstalledApps() {
        List<BaseAppInfo> apps = new ArrayList<BaseAppInfo>();
        for (PackageInfo pkg : mContext.getPackageManager().getInstalledPackages(0)) {
            apps.add(new BaseAppInfo(pkg.packageName, pkg.versionCode));
        }
        return apps;
    }

    /**
     * Downloads the update's package in the background and starts InstallActivity for it.
     */
    public void autoDownloadUpdate(final UpdateInfo info, final String applyErrorHash) {
        // Taken at the call, so the reported time covers the download and the start of the install
        // screen.
        final long start = SystemClock.elapsedRealtime();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                File dir = CommonSettings.getSharedInstance().getDownloadDir(mContext);
                // Named package-version.apk, e.g. package p at version 13 gives p-13.apk, so a
                // repeat download of that version overwrites the file.
                File file = new File(dir, info.getPackageName() + "-" + info.getVersionCode() + ".apk");
                return NetworkUtil.downloadFile(info.getUrl(), file.getPath()) ? file.getPath() : null;
            }

            @Override
            protected void onPostExecute(String path) {
                // downloadFile removes a partial file on failure, so null means no usable package
                // was saved.
                if (path == null) {
                    return;
                }
                // The tracker calls bracket only the install start; false makes the install screen
                // ask the user first.
                mTracker.beforeJavaApply();
                InstallUtil.install(mContext, path, false);
                mTracker.endJavaApply();
                mTracker.trackUpdatePerfomance(SystemClock.elapsedRealtime() - start);
            }
        }.execute();
    }

    /** The saved update for this app (see saveBrowserUpdateDataToFile), or null. */
    public UpdateInfo getBrowserUpdateInfo() {
        String data = mPreferences.getString(KEY_UPDATE_DATA, null);
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return DolphinUpdateInfo.fromJson(new JSONObject(data));
        } catch (JSONException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /** Saves an update entry's JSON text. */
    public void saveBrowserUpdateDataToFile(String data) {
        // commit writes synchronously, so the text is stored when this returns; it must be one
        // JSON object for getBrowserUpdateInfo to read it back.
        mPreferences.edit().putString(KEY_UPDATE_DATA, data).commit();
    }

    public void saveBrowserLatestHashCode(String hash) {
        mPreferences.edit().putString(KEY_LATEST_HASH, hash).commit();
    }

    /** No apply error is recorded, so there is none. */
    public String getBrowserApplyErrorHashCode() {
        return null;
    }

    /** Remembers a downloaded package the user did not install yet. */
    public void saveDolphinUpdateFilePath(String path) {
        mPreferences.edit().putString(KEY_UPDATE_FILE_PATH, path).commit();
    }
}
