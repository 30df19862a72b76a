// Stand-in for the Beluga analytics SDK wrapper: logs what it is given instead of sending it.
package com.belugaboost.wrapper;

import android.content.Context;

import com.cybelix.game.android.utils.Log;

public class BelugaTracker {

    private static final String TAG = "BelugaTracker";

    public static void initBeluga(Context context, String trackId, String channelId) {
        Log.i(TAG, "init track id: " + trackId + ", channel: " + channelId);
    }

    public static void onCreat(Context context) {
        Log.i(TAG, "session start: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause: " + context.getClass().getName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume: " + context.getClass().getName());
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + "/" + action + "/" + label);
    }

    public static void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, "event: " + category + "/" + action + "/" + label + " = " + value);
    }
}
