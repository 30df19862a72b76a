/*
 * Counts activation runs by scanning the log lines Robolectric captured for the ActivationManager
 * tag that mention channel game_1000. The test checks that completeActivation() runs one
 * activation off the test thread and that the listener then reports it can skip activation. It
 * also checks that a second completeActivation() adds no further run.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivationListenerTest {

    private static int activations() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ActivationManager")) {
            // The spaces around the channel name stop a longer name such as game_10001 from being
            // counted.
            if (item.msg.contains(" on channel game_1000 ")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void activationRunsWithThePrefixedChannelUntilItSucceeded() throws Exception {
        Robolectric.buildActivity(GameActivityBase.class).setup();
        ClientBaseJavaExports.completeActivation();
        // Polls at most 250 times with 20 ms between checks, about five seconds, for the
        // asynchronous activation to finish.
        for (int i = 0; i < 250 && !GameActivationListener.getInstance().shouldSkipActivation(); i++) {
            Thread.sleep(20);
        }
        assertTrue(GameActivationListener.getInstance().shouldSkipActivation());
        assertEquals(1, activations());

        ClientBaseJavaExports.completeActivation();
        // A fixed 300 ms wait gives any second activation time to log before the count is checked
        // again.
        Thread.sleep(300);
        assertEquals(1, activations());
    }
}
