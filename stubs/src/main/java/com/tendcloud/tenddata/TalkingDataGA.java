// Stand-in for the TalkingData game-analytics SDK: logs the sessions it is told about instead of sending them.
package com.tendcloud.tenddata;

import android.app.Activity;

import com.cybelix.game.android.utils.Log;

public class TalkingDataGA {

    private static final String TAG = "TalkingDataGA";

    public static boolean DEBUG;
    public static int sPlatformType;

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause: " + activity.getClass().getName() + describe());
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume: " + activity.getClass().getName() + describe());
    }

    private static String describe() {
        return " (platform " + sPlatformType + ", debug " + DEBUG + ")";
    }
}
