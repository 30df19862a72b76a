package com.cybelix.game.android.utils;

import android.content.Context;

/**
 * Static logger over android.util.Log. Verbose and debug lines are written only in debuggable
 * mode (see {@link #init}) or when android.util.Log.isLoggable allows them for the tag.
 */
public class Log {

    private static String sDefaultTag = "Game";
    private static boolean sDebuggable;

    /** The package name becomes the tag of the calls that take none. */
    public static void init(Context context, boolean debuggable) {
        sDefaultTag = context.getPackageName();
        sDebuggable = debuggable;
    }

    private static boolean isLoggable(String tag, int level) {
        return sDebuggable || android.util.Log.isLoggable(tag, level);
    }

    public static void v(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.VERBOSE)) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.DEBUG)) {
            android.util.Log.d(tag, msg);
        }
    }

    /** printf-style: the message is formatted only when it is written. */
    public static void d(String tag, String format, Object... args) {
        if (isLoggable(tag, android.util.Log.DEBUG)) {
            android.util.Log.d(tag, String.format(format, args));
        }
    }

    public static void i(String msg) {
        android.util.Log.i(sDefaultTag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        android.util.Log.w(tag, tr);
    }

    public static void w(Throwable tr) {
        android.util.Log.w(sDefaultTag, tr);
    }

    public static void e(String msg) {
        android.util.Log.e(sDefaultTag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void e(Throwable tr) {
        android.util.Log.e(sDefaultTag, getStackTraceString(tr));
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
