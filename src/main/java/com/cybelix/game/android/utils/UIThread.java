package com.cybelix.game.android.utils;

import android.os.Handler;
import android.os.Looper;

/** Runs code on the main (UI) thread. Works before {@link #init()} too. */
public class UIThread {

    private static Handler sHandler;

    public static synchronized void init() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
    }

    private static Handler getHandler() {
        init();
        return sHandler;
    }

    /** Runs now when called on the UI thread, else posts to it. */
    public static void run(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getHandler().post(runnable);
        }
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }
}
