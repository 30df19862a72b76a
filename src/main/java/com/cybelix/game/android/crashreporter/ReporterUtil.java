/*
 * Static shortcuts to the ErrorReporter singleton: creating a report file from a message, fetching
 * the last report file, and uploading a file on a background thread.
 */
package com.cybelix.game.android.crashreporter;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.cybelix.game.android.app.R;

import java.io.File;

public class ReporterUtil {

	public static File createReportFile(String msg) {
		return ErrorReporter.getInstance().createReportFile(msg);
	}

	/**
	 * The upload runs in doInBackground, off the UI thread. The toast is shown on the UI thread
	 * once the upload call returns, and no upload result is checked.
	 */
	public static void asyncSendReportFile(final File file,
			final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ErrorReporter.getInstance().uploadReportFile(file);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Toast.makeText(context, R.string.crash_report_send_toast,
						Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	public static File getLastReportFile() {
		return ErrorReporter.getInstance().getLastReportFile();
	}

}
