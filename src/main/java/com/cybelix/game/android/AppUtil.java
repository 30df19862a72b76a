/*
 * Checks whether a named package is installed on the device, using the package manager of the
 * context held by AppContext.
 */
package com.cybelix.game.android;

import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppUtil {

    public static boolean isAppInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // An absent package throws NameNotFoundException, which is mapped to false below.
            AppContext.getInstance().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
