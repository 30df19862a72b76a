/*
 * Reads a whole asset into a string through IOUtilities.copy, logging a warning and returning an
 * empty string when the asset cannot be opened or read.
 */
package com.cybelix.game.android.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    private static final String TAG = "StringUtils";

    /** The asset's text (UTF-8), or "" when it is missing or unreadable. */
    public static String loadFromAssets(Context context, String name) {
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtilities.copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "asset " + name + " not read: " + e);
            return "";
        } finally {
            // Closes the asset stream on success and failure alike; closeStream accepts the null
            // left when open failed.
            IOUtilities.closeStream(in);
        }
    }
}
