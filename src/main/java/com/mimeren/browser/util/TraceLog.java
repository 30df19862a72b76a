package com.mimeren.browser.util;

import android.os.SystemClock;

import com.cybelix.game.android.utils.Log;

/** Logs a message when a step starts and again, with the time taken, when it ends. */
public class TraceLog {

    private static final String TAG = "TraceLog";

    private final String mMessage;
    private final long mStartTime;

    private TraceLog(String message) {
        mMessage = message;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public static TraceLog start(String message) {
        Log.d(TAG, "start: " + message);
        return new TraceLog(message);
    }

    public void end() {
        Log.d(TAG, "end (%d ms): %s", SystemClock.elapsedRealtime() - mStartTime, mMessage);
    }
}
