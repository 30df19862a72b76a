/*
 * Runs the real uninstall watcher. ClientBaseJavaExports.unstallWatcherStart spawns a native
 * watch_server process. The test finds such processes by scanning /proc for ones whose comm is
 * watch_server and whose second argument is the app's data directory, and checks their command
 * line. It also checks that a second start asks for the first to be killed and that deleting the
 * directory ends the watcher. Any watcher still running is destroyed at the end.
 */
package com.mimeren.browser.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.cybelix.game.android.app.ClientBaseJavaExports;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.crashreporter.ProcFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UninstallWatcherTest {

    /** Command lines of the running watch_server processes that watch the given dir. */
    private static List<String[]> watchers(String dir) throws Exception {
        List<String[]> found = new ArrayList<String[]>();
        for (File proc : new File("/proc").listFiles()) {
            try {
                String comm = new String(Files.readAllBytes(Paths.get(proc.getPath(), "comm")));
                String[] args = new String(Files.readAllBytes(Paths.get(proc.getPath(), "cmdline")))
                        .split("\0", -1);
                if (comm.trim().equals("watch_server") && args.length > 2 && args[2].equals(dir)) {
                    // Holds pid, executable path, query URL, browser component and last argument.
                    // A shorter command line throws on these indexes and is skipped by the catch.
                    found.add(new String[] { proc.getName(), args[1], args[3], args[4], args[5] });
                }
            } catch (Exception e) {
                // not a process, or it ended meanwhile
            }
        }
        return found;
    }

    private static List<String[]> awaitWatchers(String dir, int count) throws Exception {
        List<String[]> found = watchers(dir);
        // Polls up to 250 times at 20 ms, about 5 s, until the count matches, and then asserts the
        // last count seen.
        for (int i = 0; i < 250 && found.size() != count; i++) {
            Thread.sleep(20);
            found = watchers(dir);
        }
        assertEquals(count, found.size());
        return found;
    }

    @Test
    public void watcherRunsWithTheQueryUrlReplacesAnEarlierOneAndEndsWithTheDir() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device, the app's uid is the uid its processes run under.
        ShadowProcess.setUid(ProcFileUtil.getUid(new File("/proc/self")));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
        Robolectric.buildActivity(GameActivityBase.class).setup();
        File watchDir = app.getFilesDir().getParentFile();
        try {
            ClientBaseJavaExports.unstallWatcherStart("http://127.0.0.1:18080/uninstalled");
            // The start is posted to the main looper, so 2 s of looper time is idled before the
            // process is looked for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            String[] first = awaitWatchers(watchDir.getPath(), 1).get(0);
            assertEquals(app.getFileStreamPath("watch_server").getPath(), first[1]);
            assertTrue(first[2], first[2].matches("http://127\\.0\\.0\\.1:18080/uninstalled\\?pn="
                    + "com\\.cybelix\\.game\\.android\\.wakeng&v=1&s=1000&id=[^&]+&m=[^&]+"
                    + "&it=\\d+&ut=\\d+&t=\\d+"));
            assertEquals("com.android.browser/com.android.browser.BrowserActivity", first[3]);
            assertEquals("", first[4]);

            ClientBaseJavaExports.unstallWatcherStart("http://127.0.0.1:18080/uninstalled");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // Robolectric's Process.killProcess only records the pid, so the first watcher stays
            // alive and two are counted. wasKilled then shows the kill was requested.
            awaitWatchers(watchDir.getPath(), 2);
            assertTrue(ShadowProcess.wasKilled(Integer.parseInt(first[0])));

            // Removing the watched data directory must make every watcher exit.
            Runtime.getRuntime().exec(new String[] { "rm", "-rf", watchDir.getPath() }).waitFor();
            awaitWatchers(watchDir.getPath(), 0);
        } finally {
            // Destroys any watcher left over, even after a failed assertion, so none outlives the
            // test.
            for (String[] watcher : watchers(watchDir.getPath())) {
                ProcessHandle.of(Long.parseLong(watcher[0])).ifPresent(ProcessHandle::destroy);
            }
        }
    }
}
