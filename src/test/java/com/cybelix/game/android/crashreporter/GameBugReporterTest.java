/*
 * Robolectric tests for the GameBugReporter singleton. The first test checks that a native-crash
 * check completes with false and that a second request made while one is running gets no callback.
 * The second test checks the ACTION_SEND intents that bug reports, page-load reports and
 * CrashReportDialog.sendBugReport start, including the text they carry and which files in the
 * app's crash directory they attach.
 */
package com.cybelix.game.android.crashreporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cybelix.game.android.utils.CpuInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameBugReporterTest {

    @Test
    public void nativeCrashCheckEndsFalseWithoutLogcatAndDropsACallWhileOneRuns() throws Exception {
        GameBugReporter reporter = GameBugReporter.getInstance();
        // The singleton outlives the application of an earlier test, whose check never finishes.
        reporter.cancelNativeCrashReport();
        final List<Boolean> first = new ArrayList<Boolean>();
        final List<Boolean> second = new ArrayList<Boolean>();
        // Each callback appends to its own list, so both whether it ran and what it reported can
        // be checked.
        reporter.checkNativeCrash(isCrashed -> first.add(isCrashed));
        reporter.checkNativeCrash(isCrashed -> second.add(isCrashed));
        // Polls for up to about 10 s; idling the main looper runs callbacks posted to it.
        for (int i = 0; i < 200 && first.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A further 300 ms and idle give a late second callback time to arrive, so an empty list
        // means the call was dropped, not delayed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one false: no native crash found, and the first callback ran once.
        assertEquals(Arrays.asList(false), first);
        assertTrue(second.isEmpty());
    }

    @Test
    public void bugReportsAreEmailedWithTheDeviceInfoAndTheLogsAttached() {
        Application app = RuntimeEnvironment.getApplication();
        File crashDir = new File(app.getFilesDir(), "crash");
        GameBugReporter.getInstance().reportBug("dev@mail.example", "Bug");
        // reportBug starts its intent synchronously, because it is read at once without idling any
        // looper.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "dev@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("PackageName=" + app.getPackageName()));
        assertTrue(text.contains(CpuInfo.getInstance().readCpuInfo()));
        File log = new File(crashDir, "log.txt");
        // The log must exist as a file under files/crash before the intent is built, since the
        // attachment is a file URI to it.
        assertTrue(log.isFile());
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        GameBugReporter.getInstance().reportPageLoadIssue("dev@mail.example", "Page");
        mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // A page-load report attaches dolphinnet.txt from the same directory instead of the log.
        assertEquals(Uri.fromFile(new File(crashDir, "dolphinnet.txt")), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // The screenshot is never created; only its path is passed, and it is turned into a file
        // URI.
        File screenshot = new File(app.getFilesDir(), "screenshot.png");
        CrashReportDialog.sendBugReport("dev@mail.example", "Shot", "comment",
                new ArrayList<String>(Arrays.asList(screenshot.getPath())));
        mail = shadowOf(app).getNextStartedActivity();
        // With extra files, the intent switches to ACTION_SEND_MULTIPLE; the log comes first, then
        // the given paths in order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("comment"));
        assertEquals(Arrays.asList(Uri.fromFile(log), Uri.fromFile(screenshot)),
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
