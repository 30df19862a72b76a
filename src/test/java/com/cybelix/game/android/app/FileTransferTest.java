/*
 * Exercises ClientBaseJavaExports.uploadFile and downloadFile against a LocalHttpServer, with the
 * files in the Robolectric app's files dir. The round-trip test sends 100000 seeded random bytes.
 * It checks that the server received them byte-for-byte in a POST and that a download writes the
 * served bytes back unchanged. The failure test covers a missing source file, an HTTP 500 reply
 * and an unparsable URL; each returns false and leaves no downloaded file behind.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybelix.game.android.LocalHttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /**
     * Port 0 lets the system choose a free port, so the tests reach the server only through url().
     */
    private final LocalHttpServer mServer = new LocalHttpServer(0);
    private final File mDir = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * The field initialisers run inside this constructor, so its throws clause covers any checked
     * exception they raise.
     */
    public FileTransferTest() throws Exception {
    }

    @After
    public void stopServer() {
        mServer.close();
    }

    @Test
    public void uploadSendsTheWholeFileAndDownloadSavesTheServedBytes() throws Exception {
        // Seed 1 gives the same bytes on every run, and the size is large enough that a truncated
        // transfer would show as a mismatch.
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        File upload = new File(mDir, "save.dat");
        Files.write(upload.toPath(), data);
        mServer.answer("/upload", 200, "ok");
        assertTrue(ClientBaseJavaExports.uploadFile(upload.getPath(), mServer.url("/upload")));
        assertEquals("POST", mServer.requests.get(0).method);
        assertArrayEquals(data, mServer.requests.get(0).body);

        File download = new File(mDir, "res.zip");
        mServer.answer("/res.zip", 200, "application/zip", data);
        assertTrue(ClientBaseJavaExports.downloadFile(mServer.url("/res.zip"), download.getPath()));
        assertArrayEquals(data, Files.readAllBytes(download.toPath()));
    }

    @Test
    public void transferFailuresReturnFalse() throws Exception {
        File upload = new File(mDir, "save.dat");
        Files.write(upload.toPath(), new byte[] { 1, 2, 3 });
        File download = new File(mDir, "res.zip");
        mServer.answer("/upload", 200, "ok");
        mServer.answer("/broken", 500, "error");

        // absent.dat is never written, so the upload has no source file and must return false.
        assertFalse(ClientBaseJavaExports.uploadFile(new File(mDir, "absent.dat").getPath(), mServer.url("/upload")));
        assertFalse(ClientBaseJavaExports.uploadFile(upload.getPath(), mServer.url("/broken")));
        assertFalse(ClientBaseJavaExports.downloadFile("not a url", download.getPath()));
        assertFalse(ClientBaseJavaExports.downloadFile(mServer.url("/broken"), download.getPath()));
        // Neither the unparsable URL nor the 500 reply may leave a file at the target path.
        assertFalse(download.exists());
    }
}
