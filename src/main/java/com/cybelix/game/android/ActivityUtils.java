package com.cybelix.game.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.cybelix.game.android.utils.Log;

public class ActivityUtils {

    private static final String TAG = "ActivityUtils";

    /**
     * Starts the activity, in a new task when the context is not an Activity. Nothing happens
     * beyond a log line when no activity takes the intent.
     */
    public static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for " + intent, e);
        }
    }
}
