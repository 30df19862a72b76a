package com.cybelix.game.android.app;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.StringUtils;

/**
 * The game resources the APK ships with.
 */
public class ResourcesManager {

    /** Asset holding the built-in resources' version on its first line. */
    private static final String VERSION_ASSET = "version";

    /**
     * The built-in resources' version, or "0" when the APK carries none.
     */
    public static String loadBuiltInResourceVersion() {
        String text = StringUtils.loadFromAssets(AppContext.getInstance(), VERSION_ASSET);
        String version = text.split("\n")[0].trim();
        return version.length() == 0 ? "0" : version;
    }
}
