/*
 * Starts an APK download through the system DownloadManager into the public Downloads folder,
 * shows a toast, and registers a one-shot receiver for the completion broadcast. The receiver
 * matches the broadcast to the enqueued id and checks the final status and MIME type. It then
 * either passes the downloaded file's path to InstallUtil.install or removes a failed download.
 */
package com.cybelix.game.android.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.cybelix.game.android.utils.UIThread;
import com.cybelix.update.InstallUtil;

public class ApkDownloader {

    public static void downloadApk(final Context context, String url) {

        final DownloadManager manager = (DownloadManager)context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setVisibleInDownloadsUi(true);

        // Keep the notification shown after the download completes
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The name runs from just after the last slash up to and including ".apk"; the match
        // ignores case but the cut is taken from the URL as given, so a URL ending in
        // /files/Game.APK yields Game.APK. The URL must contain ".apk" after its last slash, or
        // the end index falls before the start.
        int subStart = url.lastIndexOf("/") + 1;
        int subEnd = url.toLowerCase().lastIndexOf(".apk") + 4;
        String apkFile = url.substring(subStart, subEnd);
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                apkFile);
        // enqueue returns the id that the receiver below uses to pick out this download's
        // broadcast.
        final long reference = manager.enqueue(req);

        UIThread.run(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "程序已开始下载！", Toast.LENGTH_SHORT)
                        .show();
            }
        });

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is delivered for other downloads too, so broadcasts
                // carrying another id are ignored and the receiver stays registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != reference) return;
                // Unregistering on the first matching broadcast makes the status check and install
                // run once per download.
                context.unregisterReceiver(this);
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(reference);
                Cursor c = manager.query(q);
                if (c.moveToFirst()) {
                    int status = c.getInt(c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String mimeType = manager
                                .getMimeTypeForDownloadedFile(reference);
                        // Only the APK MIME type leads to install; a successful download of any
                        // other type is left in place.
                        if (mimeType
                                .equalsIgnoreCase("application/vnd.android.package-archive")) {
                            InstallUtil.install(null, Uri.parse(c.getString(c.getColumnIndex(
                                    DownloadManager.COLUMN_LOCAL_URI))).getPath(), false);
                        }
                    } else {
                        // Any final status other than success removes the download entry through
                        // the manager.
                        manager.remove(reference);
                    }
                }
                c.close();
            }
        };
        // The receiver captures reference and manager from this call, so each downloadApk call
        // gets its own receiver.
        context.registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
}
