// Stand-in for the push service client's control: starts and stops the client (no server is polled here).
package com.mimeren.eshore.message;

import android.content.Context;

import com.cybelix.game.android.utils.Log;

public class PushNotificationManager {

    private static final String TAG = "PushNotificationManager";

    private static boolean sStarted;

    public static synchronized void start(Context context, boolean fromApp, Object callback) {
        Log.i(TAG, (sStarted ? "push client already started for " : "push client started for ")
                + context.getPackageName() + " (from app: " + fromApp + ")");
        sStarted = true;
    }

    public static synchronized void stop(Context context) {
        Log.i(TAG, (sStarted ? "push client stopped for " : "push client not running for ")
                + context.getPackageName());
        sStarted = false;
    }
}
