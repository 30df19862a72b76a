package com.cybelix.game.android.app;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The game resources the APK ships with.
 */
public class ResourcesManager {

    private static final String TAG = "ResourcesManager";

    /** Asset holding the built-in resources' version on its first line. */
    private static final String VERSION_ASSET = "version";

    /**
     * The built-in resources' version, or "0" when the APK carries none.
     */
    public static String loadBuiltInResourceVersion() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    AppContext.getInstance().getAssets().open(VERSION_ASSET), "UTF-8"));
            String line = reader.readLine();
            return line == null || line.trim().length() == 0 ? "0" : line.trim();
        } catch (IOException e) {
            Log.d(TAG, "no built-in resource version: " + e);
            return "0";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w(TAG, e);
                }
            }
        }
    }
}
