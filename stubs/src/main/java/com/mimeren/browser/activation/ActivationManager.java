// Stand-in for the install activation service: with no server to refuse it, every activation succeeds.
package com.mimeren.browser.activation;

import android.content.Context;

import com.cybelix.game.android.utils.Log;

public class ActivationManager {

    private static final String TAG = "ActivationManager";

    public interface ActivationListener {
        /** The channel name the activation reports, built from the app's channel id. */
        String getActivationChannel(String channelId);
        /** Told once the activation answered; activated is false on failure. */
        void onActivationFinished(boolean activated);
    }

    /** Reports the install off the UI thread, then answers the listener on that thread. */
    public static void activateAsync(final Context context, final String channelId,
            final boolean force, final boolean silent, final boolean once,
            final ActivationListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                String channel = listener.getActivationChannel(channelId);
                Log.i(TAG, "activated " + context.getPackageName() + " on channel " + channel
                        + " (force " + force + ", silent " + silent + ", once " + once + ")");
                listener.onActivationFinished(true);
            }
        }, TAG).start();
    }
}
