package com.cybelix.game.android.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows and dismisses the progress dialog of one Context (an Activity).
 */
public class DialogHost {

    private final Context mContext;
    private ProgressDialog mProgressDialog;

    /**
     * A host for the context; keep it as long as the context lives.
     */
    public static DialogHost getDialogHost(Context context) {
        return new DialogHost(context);
    }

    private DialogHost(Context context) {
        mContext = context;
    }

    /**
     * Shows an indeterminate, not cancelable progress dialog with the given string; a dialog
     * already showing only takes the new message.
     */
    public void showProgressDialog(int messageId) {
        CharSequence message = mContext.getText(messageId);
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
