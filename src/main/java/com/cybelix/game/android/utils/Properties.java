package com.cybelix.game.android.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/** Settings read from UTF-8 properties files in the assets. */
public class Properties extends java.util.Properties {

    private static final String TAG = "Properties";

    /** Loads the assets in order, so later files override earlier ones; a missing one is skipped. */
    public void loadAssets(Context context, String... names) {
        for (String name : names) {
            InputStream in = null;
            try {
                in = context.getAssets().open(name);
                load(new InputStreamReader(in, "UTF-8"));
            } catch (IOException e) {
                Log.w(TAG, "asset " + name + " not loaded: " + e);
            } finally {
                IOUtilities.closeStream(in);
            }
        }
    }

    public String getString(String key) {
        return getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        return getProperty(key, defaultValue);
    }

    /** The value as an int, or defaultValue when it is missing or not a number. */
    public int getInt(String key, int defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
