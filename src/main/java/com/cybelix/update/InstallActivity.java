/*
 * Prompts the user to install a downloaded package whose path arrives in the FILENAME extra. When
 * the NO_DIALOG extra is true it installs at once. Otherwise it shows a dialog that outside
 * touches cannot dismiss: one button installs, and the other tracks a cancel, stores the path
 * through DolphinUpdateManager and closes. Installing finishes the activity and hands off to
 * InstallUtil.
 */
package com.cybelix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belugaboost.wrapper.BelugaTracker;
import com.mimeren.browser.incremental_update.R;
import com.cybelix.game.android.UIUtil;

public class InstallActivity extends Activity {

    public static final String FILENAME         = "filename";
    public static final String NO_DIALOG        = "dialog";
    public static final String EXTRA_MESSAGE    = "extra_message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The FILENAME extra is required: without it path is null and lastIndexOf throws.
        final String path = intent.getStringExtra(FILENAME);
        int pos = path.lastIndexOf("/");
        // Takes the text after the last slash, so /sdcard/x/app.apk gives app.apk; a path without
        // a slash gives pos -1 and the whole string.
        final String filename = path.substring(pos + 1);
        boolean noDialog = intent.getBooleanExtra(NO_DIALOG, false);
        if (noDialog) {
            install(path, filename);
        } else {
            String title = getString(R.string.download_complete_title);
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            // An empty or absent EXTRA_MESSAGE falls back to a default message formatted with the
            // file name.
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.download_complete_message, filename);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            Dialog installDialog = builder
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                            R.string.btn_update_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    BelugaTracker.trackEvent("update_management", "update_install_promot", "cancel");
                                    DolphinUpdateManager.getInstance().saveDolphinUpdateFilePath(path);
                                    finish();
                                }
                            })
                    .setNegativeButton(
                            R.string.btn_update_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    install(path, filename);
                                }
                            })
                    .create();
            installDialog.setCanceledOnTouchOutside(false);
            UIUtil.showDialogSafe(installDialog);
        }
    }

    private void install(String path, String filename) {
        // Finishes first so this prompt does not remain once InstallUtil takes over; the activity
        // is still passed to it as the context.
        finish();
        BelugaTracker.trackEvent("update_management", "update_install_promot", "install");
        InstallUtil.install(this, path, filename);
    }
}
