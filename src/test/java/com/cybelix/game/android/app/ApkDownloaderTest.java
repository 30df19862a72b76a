/*
 * Checks how PhoneManager.openUrl handles .apk links through the shadowed DownloadManager. Opening
 * a link queues a request saved under the public Downloads directory with the URL's file name and
 * shows a toast. A completion broadcast for a successful download starts InstallActivity with that
 * file's path and leaves other queued downloads alone. A broadcast for a failed download removes
 * it and starts nothing.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.cybelix.update.InstallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkDownloaderTest.TypedDownloads.class)
public class ApkDownloaderTest {

    // The shadow's cursor has no media type column.
    @Implements(DownloadManager.class)
    public static class TypedDownloads extends ShadowDownloadManager {
        /**
         * Every id reports the package-archive type, whatever was queued.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return "application/vnd.android.package-archive";
        }
    }

    @Test
    public void apkUrlIsDownloadedThenInstalledOrRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager downloads = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        PhoneManager.openUrl("http://127.0.0.1/files/game.apk");
        // The shadow numbers requests from 0 in the order they were queued, so 0 is game.apk and 1
        // is other.apk.
        DownloadManager.Request request = downloads.getRequest(0);
        String path = shadowOf(request).getDestination().getPath();
        assertTrue(path.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/game.apk"));
        assertNotNull(ShadowToast.getTextOfLatestToast());

        PhoneManager.openUrl("http://127.0.0.1/files/other.apk");
        DownloadManager.Request other = downloads.getRequest(1);
        shadowOf(other).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The id 1L in the extra must match the second request for the handler to find it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        // Broadcasts are delivered on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(shadowOf(other).getDestination().getPath(), install.getStringExtra(InstallActivity.FILENAME));
        assertNotNull(downloads.getRequest(0));

        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        // The failed request is gone and no install was started.
        assertNull(downloads.getRequest(0));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
