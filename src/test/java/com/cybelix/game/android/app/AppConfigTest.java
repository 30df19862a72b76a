/*
 * Checks AppConfig's first-launch values and its file helpers. Each test starts from a fresh
 * instance. The first test relaunches midway to show that the install time, client GUID and
 * Android id hash are kept, not recreated.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    private AppConfig mConfig;

    /** Starts the config store anew, as a new process of this test's application does. */
    @Before
    public void launch() {
        // Clearing the singleton lets init() build a new instance from the stored values; without
        // it, getInstance() would return the old object.
        ReflectionHelpers.setStaticField(AppConfig.class, "sInstance", null);
        AppConfig.init(RuntimeEnvironment.getApplication());
        mConfig = AppConfig.getInstance();
    }

    @Test
    public void firstLaunchRecordsInstallTimeAndIdentifiersOnce() {
        String guid = mConfig.getClientGUID();
        String androidIdHash = mConfig.getValue(AppConfig.KEY_ANDROID_ID_HASH, "");
        assertTrue(mConfig.getInstallTime() > 0);
        assertFalse(guid.isEmpty());
        assertFalse(androidIdHash.isEmpty());

        // Writing 5 and relaunching shows that a stored install time is read back instead of being
        // set again.
        mConfig.setValue(AppConfig.KEY_INSTALL_TIME, 5L);
        launch();
        assertEquals(5L, mConfig.getInstallTime());
        assertEquals(guid, mConfig.getClientGUID());
        assertEquals(androidIdHash, mConfig.getValue(AppConfig.KEY_ANDROID_ID_HASH, ""));
    }

    @Test
    public void filesAndStoragePaths() {
        File resources = new File(mConfig.getResourcePath());
        assertTrue(resources.isDirectory());
        assertTrue(mConfig.getTempDir().isDirectory());
        assertTrue(new File(mConfig.getCachePath("portraits")).isDirectory());

        String dir = new File(resources, "pack/a").getPath();
        // With true, the directory is made along with its missing parent, pack.
        assertTrue(mConfig.createFile(dir, true));
        assertTrue(new File(dir).isDirectory());
        String file = dir + "/b.dat";
        // With false, a plain file is made inside it.
        assertTrue(mConfig.createFile(file, false));
        assertTrue(new File(file).isFile());
        mConfig.deleteFilePath(file);
        assertFalse(new File(file).exists());
    }
}
