/*
 * Thin wrappers the Alipay flow uses to show a progress dialog, log a debug line or show a
 * one-button message dialog.
 */
package com.mimeren.dpaylib.ali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.cybelix.game.android.utils.Log;

/**
 * Dialog and log helpers for the Alipay flow.
 */
public class BaseHelper {

	public static ProgressDialog showProgress(Context context, CharSequence title,
			CharSequence message, boolean indeterminate, boolean cancelable) {
		// The dialog is already showing when it is returned; the caller keeps it to dismiss it.
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}

	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}

	/**
	 * @param icon drawable id, 0 for none
	 */
	public static void showDialog(Activity activity, String title, String message, int icon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (icon != 0) {
			builder.setIcon(icon);
		}
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means the button just closes the dialog.
		builder.setPositiveButton("确定", null);
		builder.show();
	}
}
