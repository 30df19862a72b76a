package com.mimeren.browser.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.ProcessUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class UninstallWatcher {

    private static final String TAG = "UninstallWatcher";

    private static final String WATCH_SERVER = "watch_server";

    private android.os.AsyncTask<Void, Void, Void> mStartTask;

    private static final String[] COMPONETS = new String[] {
            "com.android.browser/com.android.browser.BrowserActivity",
            "com.google.android.browser/com.android.browser.BrowserActivity" };

    private static String trackUrl;

    private static UninstallWatcher sInstance;
    static final int MSG_START_WATCHER = 1;

    private final Handler mUIHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_WATCHER:
                startWatchServerAsyncInUIThread((Context) msg.obj);
                break;
            }
        }
    };

    private UninstallWatcher() {

    }

    public static UninstallWatcher getInstance() {
        if (sInstance == null) {
            sInstance = new UninstallWatcher();
        }
        return sInstance;
    }

    public void startWatchServerAsync(final Context context) {
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            Message message = mUIHandler.obtainMessage(MSG_START_WATCHER, context);
            mUIHandler.sendMessage(message);
        } else {
            startWatchServerAsyncInUIThread(context);
        }
    }

    private void startWatchServerAsyncInUIThread(final Context context) {
        if (mStartTask != null) {
            mStartTask.cancel(true);
        }
        mStartTask = new android.os.AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                if(!isCancelled()){
                    killWatchServerProcess();
                    if(!isCancelled()){
                        startWatchServer(context, getUninstallOpenUrl());
                    }
                }
                return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
                mStartTask = null;
            };

        };
        
        mStartTask.execute();
    }

    public void setUninstallOpenUrl(String url) {
        trackUrl = url;
    }

    private String getUninstallOpenUrl() {
        if (trackUrl == null || trackUrl.isEmpty()) {
            return "http://www.baidu.com";
        } else {
            return trackUrl;
        }
    }

    private static String getBrowserComponet(Context context) {
        String componet = null;
        PackageManager pm = context.getPackageManager();
        for (int i = 0; i < COMPONETS.length; ++i) {
            try {
                pm.getActivityInfo(ComponentName.unflattenFromString(COMPONETS[i]), 0);
                componet = COMPONETS[i];
                break;
            } catch (Exception e) {
                // not installed, try the next one
            }
        }
        if (componet == null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() > 0) {
                ResolveInfo resolveInfo = list.get(0);
                ActivityInfo info = resolveInfo.activityInfo;
                componet = info.packageName + "/" + info.name;
            }
        }
        return componet;
    }

    private static void exportAssetTo(Context context, String assetName, File dst) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = context.getAssets().open(assetName);
            fos = new FileOutputStream(dst);
            IOUtilities.copy(is, fos);
        } catch (Exception e) {
            Log.w(TAG, e);
            dst.delete();
        } finally {
            IOUtilities.closeStream(is);
            IOUtilities.closeStream(fos);
        }
    }

    private static void startWatchServer(Context context, String uninstallOpenUrl) {
        String watchDir = context.getFilesDir().getParent();
        String browserComp = getBrowserComponet(context);
        if (browserComp == null) {
            Log.w(TAG, "Can't find browser componet, return.");
            return;
        }
        String assetFileName;
        File localFile = context.getFileStreamPath(WATCH_SERVER);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            assetFileName = WATCH_SERVER + "2x";
        } else {
            assetFileName = WATCH_SERVER;
        }
        if (!localFile.exists()) {
            exportAssetTo(context, assetFileName, localFile);
            chmod(localFile.getPath(), 755);
        }
        try {
            Log.d(TAG, "Start watch server with url " + uninstallOpenUrl);
            // watch_server dir_to_watch open_url componet_name current_user
            Runtime.getRuntime().exec(
                    new String[] { localFile.getPath(), watchDir, uninstallOpenUrl, browserComp,
                            getCurrentUser(context) });
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    private static String getCurrentUser(Context context) {
        return "";
    }

    private static void killWatchServerProcess() {
        ProcessUtil.killAllProcessWithOurUid(WATCH_SERVER);
    }

    private static void chmod(String file, int mode) {
        try {
            Runtime.getRuntime().exec("chmod " + mode + " " + file).waitFor();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
