/*
 * Checks that the manifest wires the app together. The Robolectric application is a
 * GameApplicationBase, and its AppConfig already holds a client GUID. The launcher intent targets
 * GameActivityBase, and launching it makes that activity the object GameActivityBase.getInstance()
 * returns.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationAndLauncherActivityStartFromTheManifest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApplicationBase);
        // A non-empty GUID here shows that application startup set up AppConfig before any test
        // code touched it.
        assertFalse(TextUtils.isEmpty(AppConfig.getInstance().getClientGUID()));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameActivityBase.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and the next assertion
        // requires getInstance() to hold this very object afterwards.
        Activity activity = Robolectric.buildActivity(GameActivityBase.class, launch).setup().get();
        assertSame(activity, GameActivityBase.getInstance());
    }
}
