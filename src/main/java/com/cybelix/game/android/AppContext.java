package com.cybelix.game.android;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own.
 */
public class AppContext {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getInstance() {
        return sContext;
    }
}
