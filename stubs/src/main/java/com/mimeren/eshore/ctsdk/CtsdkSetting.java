// Stand-in for the push service client's user settings, kept in shared preferences.
package com.mimeren.eshore.ctsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class CtsdkSetting {

    private static final String PREFS_NAME = "ctsdk_setting";
    private static final String KEY_APP_PUSH_DIALOG_ENABLED = "app_push_dialog_enabled";

    private static CtsdkSetting sInstance;

    private final SharedPreferences mPreferences;

    private CtsdkSetting(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CtsdkSetting getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CtsdkSetting(context.getApplicationContext());
        }
        return sInstance;
    }

    /** Whether a push message saved as a dialog may be shown in the app; true unless turned off. */
    public boolean getAppPushDialogEnabled() {
        return mPreferences.getBoolean(KEY_APP_PUSH_DIALOG_ENABLED, true);
    }
}
