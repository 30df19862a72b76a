/*
 * Small UI helpers: a dip-to-pixel conversion handed to DisplayManager, and a dialog show that
 * skips finishing activities.
 */
package com.cybelix.game.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

import com.cybelix.game.android.utils.DisplayManager;
import com.cybelix.game.android.utils.Log;

public class UIUtil {

    private static final String TAG = "UIUtil";

    /**
     * The context argument is not used; DisplayManager does the conversion.
     */
    public static int dipToPixels(Context context, int dip) {
        return DisplayManager.dipToPixel(dip);
    }

    /**
     * Shows the dialog unless the activity it belongs to is finishing, whose window could no
     * longer take it.
     */
    public static void showDialogSafe(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps wrapper contexts, such as a theme wrapper, until it reaches an Activity or a
        // plain context. When no Activity is found, the dialog is still shown.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, "dialog window is gone", e);
        }
    }
}
