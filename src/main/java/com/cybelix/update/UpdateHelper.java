package com.cybelix.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cybelix.game.android.AppContext;
import com.mimeren.browser.update.model.UpdateInfo;

/**
 * Remembers, under a key, the hash of the update the user already answered.
 */
public class UpdateHelper {

    private static final String PREFS_NAME = "update_helper";

    public static void saveInvaliedUpdateInfoHash(String key, UpdateInfo info) {
        getPreferences().edit().putString(key, info.getHashCode()).commit();
    }

    public static void removeInvaliedUpdateInfoHash(String key) {
        getPreferences().edit().remove(key).commit();
    }

    /** True unless the hash saved under key is info's. */
    public static boolean isUpdateInfoValied(String key, UpdateInfo info) {
        return !TextUtils.equals(getPreferences().getString(key, null), info.getHashCode());
    }

    private static SharedPreferences getPreferences() {
        return AppContext.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
