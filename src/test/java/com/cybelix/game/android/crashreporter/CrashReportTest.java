/*
 * Robolectric tests for crash reporting. The first test records a crash the way the default
 * uncaught-exception handler would, waits for CrashReportDialog to start, and checks the report
 * zip named in its intent. It then uploads that zip with FileUploader to a LocalHttpServer and
 * splits the multipart POST into its parts. The second test builds a report through ReporterUtil,
 * sends it asynchronously and waits for the confirmation toast. Both tests read the zip with the
 * unzip helper.
 */
package com.cybelix.game.android.crashreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cybelix.game.android.LocalHttpServer;
import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.R;
import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void uncaughtExceptionBuildsTheReportZipAndUploadsItAsMultipart() throws Exception {
        CrashReportingApplication app = (CrashReportingApplication) RuntimeEnvironment.getApplication();
        ErrorReporter reporter = ErrorReporter.getInstance();
        // The reporter must already be the JVM-wide default handler when the application starts;
        // assertSame checks identity, not equality.
        assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());

        // The handler's own path ends in show(..., true) and System.exit; take the same steps
        // without the kill.
        Throwable crash = new IllegalStateException("crash in thread");
        app.onCrashed(Thread.currentThread(), crash);
        CrashReportDialog.show(app, app.getReportEmail(), Log.getStackTraceString(crash), null, false);
        // The dialog activity starts asynchronously, so this polls up to 200 times at 50 ms, about
        // 10 s. If nothing starts, dialog stays null and the next line fails with a
        // NullPointerException rather than an assertion.
        Intent dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            dialog = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CrashReportDialog.class.getName(), dialog.getComponent().getClassName());
        // The only link between the dialog and the report is this extra, which holds the file's
        // path.
        File report = new File(dialog.getStringExtra(CrashReportDialog.EXTRA_REPORT_FILE));
        assertEquals(new File(AppConfig.getInstance().getTempDir(), "report.zip"), report);
        Map<String, String> entries = unzip(report);
        assertTrue(entries.containsKey("log.txt"));
        // Log.getStackTraceString starts with the exception's class and message, so this proves
        // the crash's stack trace went into report.txt.
        assertTrue(entries.get("report.txt").contains("IllegalStateException: crash in thread"));
        assertTrue(entries.get("report.txt").contains("PackageName=" + app.getPackageName()));

        // createUploadFileInfo is private, so it is reached by reflection; its String result
        // becomes the third argument of uploadFile.
        Method uploadInfo = ErrorReporter.class.getDeclaredMethod("createUploadFileInfo");
        uploadInfo.setAccessible(true);
        // Port 0 lets the OS choose a free port, and server.url puts that port into the URL;
        // try-with-resources stops the server even when an assertion fails.
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            server.answer("/upload", 200, "ok");
            new FileUploader().uploadFile(report, server.url("/upload"), (String) uploadInfo.invoke(reporter));
            assertEquals(1, server.requests.size());
            LocalHttpServer.Request request = server.requests.get(0);
            assertEquals("POST", request.method);
            Map<String, String> parts = parseMultipart(request.contentType, request.body);
            // Expected form is package, version code and a trailing "_1"; for example, package a.b
            // with version code 5 gives "a.b_5_1".
            assertEquals(app.getPackageName() + "_" + AppConfig.getInstance().getVersionCode() + "_1",
                    parts.get("name=\"package\""));
            // ISO-8859-1 maps every byte to exactly one char, so the binary zip and the received
            // part compare byte for byte.
            assertEquals(new String(java.nio.file.Files.readAllBytes(report.toPath()), StandardCharsets.ISO_8859_1),
                    parts.get("name=\"report\"; filename=\"report.zip\""));
        }
    }

    @Test
    public void reporterUtilMakesTheReportFileAndShowsTheSentToastAfterTheUpload() throws Exception {
        File report = ReporterUtil.createReportFile("message from the game");
        // createReportFile also records its result, so getLastReportFile must return the same
        // path.
        assertEquals(report, ReporterUtil.getLastReportFile());
        assertTrue(unzip(report).get("report.txt").contains("message from the game"));

        ReporterUtil.asyncSendReportFile(report, RuntimeEnvironment.getApplication());
        // The toast only shows once tasks posted to the main looper have run, so each poll idles
        // the looper as well as sleeping.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_report_send_toast),
                ShadowToast.getTextOfLatestToast());
    }

    /** Reads a multipart/form-data body: Content-Disposition parameters to the part's data. */
    private static Map<String, String> parseMultipart(String contentType, byte[] body) {
        // For a header "multipart/form-data; boundary=abc" this gives "--abc", because "boundary="
        // is 9 characters. It assumes the boundary is the header's last parameter and is unquoted.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // Decoding one char per byte keeps string indexes equal to byte offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith(boundary + "\r\n"));
        assertTrue(text.endsWith("\r\n" + boundary + "--\r\n"));
        // This cuts the leading boundary plus CRLF (length + 2) and the closing CRLF, boundary,
        // "--" and CRLF (length + 6), so only the parts and their separators remain.
        text = text.substring(boundary.length() + 2, text.length() - boundary.length() - 6);
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : text.split("\r\n" + boundary + "\r\n")) {
            // Headers end at the first blank line, and everything after it up to the next
            // separator is the part's data.
            int end = part.indexOf("\r\n\r\n");
            // Only the first header line is used, so Content-Disposition must come before any
            // Content-Type header.
            String disposition = part.substring(0, end).split("\r\n")[0];
            assertTrue(disposition.startsWith("Content-Disposition: form-data; "));
            // The prefix checked above is 32 characters, so keys look like name="package", with
            // any filename parameter kept after it.
            parts.put(disposition.substring(32), part.substring(end + 4));
        }
        return parts;
    }

    /**
     * Reads every entry fully into memory as UTF-8 text keyed by entry name; a later entry with
     * the same name replaces an earlier one.
     */
    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new HashMap<String, String>();
        ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip));
        // ZipInputStream signals the end of the current entry as end of stream, so copy reads
        // exactly one entry per loop pass.
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtilities.copy(in, out);
            entries.put(entry.getName(), out.toString("UTF-8"));
        }
        in.close();
        return entries;
    }
}
