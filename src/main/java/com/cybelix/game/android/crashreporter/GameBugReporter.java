/*
 * Emails bug reports with CPU and GPU text, and detects a native crash by scanning logcat in a
 * background task. A crash line counts only if its time is later than both the install time and
 * the last reported time. That time is kept in the "bugreport" shared preferences and advanced on
 * each match, so one crash is reported once. A detected crash goes to ErrorReporter for upload or
 * to a dialog. Only one check task runs at a time, and cancelNativeCrashReport stops it.
 */
package com.cybelix.game.android.crashreporter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.utils.AsyncTaskUtils;
import com.cybelix.game.android.utils.CpuInfo;
import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GameBugReporter {

	public interface INativeCrashListener {
		void onCheckFinished(boolean isCrashed);
	}

	private static final String LOGCAT_TIME_PATTERN = "MM-dd HH:mm:ss.SSS";

	/**
	 * With READ_LOGS, the DEBUG tag is read at info level and above; otherwise only fatal libc
	 * lines. Each line starts with a timestamp from -v time.
	 */
	private static final String LOGCAT_CMD = "logcat -d -v time DEBUG:I *:S";
	private static final String LOGCAT_CMD2 = "logcat -d -s -v time libc:F";

	private static final String KEY_LAST_REPORT_TIME = "lrt";

	private static final String PAGE_LOAD_ISSUE_LOG_NAME = "dolphinnet.txt";
	private static final String EGL_CONFIG_FILE = "/system/lib/egl/egl.cfg";

	private static GameBugReporter sInstance;
	public static GameBugReporter getInstance() {
		if (sInstance == null) {
			sInstance = new GameBugReporter();
		}
		return sInstance;
	}

	private final SharedPreferences mPreferences;
	private final SimpleDateFormat mLogTimeFormat;
	private AsyncTask<Void, Void, Boolean> mAsyncTask;

	private GameBugReporter() {
		mPreferences = AppContext.getInstance().getSharedPreferences(
				"bugreport", Context.MODE_PRIVATE);
		mLogTimeFormat = new SimpleDateFormat(LOGCAT_TIME_PATTERN);
	}

	public void reportBug(String to, String subject) {
		reportBug(to, subject, null);
	}

	public void reportBug(String to, String subject, String logFileName) {
		sendReport(to, subject, logFileName, null);
		
	}

	public void reportPageLoadIssue(String to, String subject) {
		reportBug(to, subject, PAGE_LOAD_ISSUE_LOG_NAME);
	}

	private void sendReport(String to, String subject, String logFileName, String screenshot) {
		// Every shown caller passes a null screenshot, so the attachment list starts empty.
		String cpuInfo = CpuInfo.getInstance().readCpuInfo();
		String gpuInfo = getGPUInfo();
		String deviceInfo = cpuInfo + "\n" + gpuInfo;

		ArrayList<String> list = new ArrayList<String>();
		if (screenshot != null) {
			list.add(screenshot);
		}
	
		CrashReportDialog.sendBugReport(to, subject, deviceInfo, logFileName, list);
	}

	public static String getGPUInfo() {
		return IOUtilities.readFileText(EGL_CONFIG_FILE);
	}

	private void updateLastReportTime(long time) {
		// commit writes synchronously; it is called from the background task rather than the UI
		// thread.
		mPreferences.edit().putLong(KEY_LAST_REPORT_TIME, time).commit();
	}

	public void cancelNativeCrashReport(){
		if(mAsyncTask != null){
			// cancel(true) may interrupt the task, and the loop stops at its next line once
			// isCancelled is set. Killing logcat ends the read the task may be blocked on.
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		ErrorReporter.killLogcatProcess();
	}
	
	public void checkNativeCrash(final INativeCrashListener listener) {
		// A call made while a task is pending or running starts nothing, and that call's listener
		// is never invoked.
		if (mAsyncTask == null
				|| mAsyncTask.getStatus() == AsyncTask.Status.FINISHED) {
			String cmd;
			String filterKeyword;
			// Without READ_LOGS, the crash is recognised by the libc "Fatal signal" line. With it,
			// it is recognised by the DEBUG header that names this package between >>> and <<<.
			if(AppContext.getInstance().checkCallingOrSelfPermission(
					"android.permission.READ_LOGS") != PackageManager.PERMISSION_GRANTED){
				cmd = LOGCAT_CMD2;
				filterKeyword = "Fatal signal";
			}else{
				cmd = LOGCAT_CMD;
				filterKeyword = ">>> " + AppContext.getInstance().getPackageName()
						+ " <<<";
			}
			
			mAsyncTask = AsyncTaskUtils.executeAsyncTask(new CheckNativeCrashInLogcatTask(cmd, filterKeyword) {

				@Override
				protected void onPostExecute(Boolean result) {
					if (listener != null) {
						listener.onCheckFinished(result);
					}
				}
			}, new Void[0]);

		}
	}

	public void checkNativeCrashAndEmail(final String dialogMessage) {
		checkNativeCrash(new INativeCrashListener() {

			@Override
			public void onCheckFinished(boolean isCrashed) {
				if (isCrashed) {
					nativeCrashDetected(dialogMessage);
				}
			}
		});
	}

	public void showNativeCrashReportDialogIfNeeded(boolean isCrashed, final String dialogMessage) {
		if (isCrashed) {
			nativeCrashDetected(dialogMessage);
		}
	}

	private void nativeCrashDetected(String dialogMessage) {
		if (ErrorReporter.getInstance().shouldAutoReport()) {
			ErrorReporter.getInstance().reportCrashToServerAsync(null);
		} else {
			CrashReportDialog.show(AppContext.getInstance(), null, null, dialogMessage, false);
		}
	}

	private class CheckNativeCrashInLogcatTask extends
			AsyncTask<Void, Void, Boolean> {
		private final String mCommand;
		private final String mKeyword;

		public CheckNativeCrashInLogcatTask(String command, String keyword) {
			mCommand = command;
			mKeyword = keyword;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Process proc = null;
			try {
				proc = Runtime.getRuntime().exec(this.mCommand);
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(proc.getInputStream()), 4096);
				String line;
				String keyword = this.mKeyword;
				long lastReportTime = mPreferences.getLong(
						KEY_LAST_REPORT_TIME, 0);
				long installTime = AppConfig.getInstance()
						.getInstallTime();
				while ((line = reader.readLine()) != null) {
					if (isCancelled()) {
						break;
					}

					if (line.contains(keyword)) {
						// The time is everything before the second space. For example, "03-14
						// 10:22:05.123 F/libc ..." gives offset 18 and the substring "03-14
						// 10:22:05.123".
						int timeOffset = line.indexOf(' ',
								line.indexOf(' ') + 1);
						String timeString = line.substring(0, timeOffset);
						Date date = mLogTimeFormat.parse(timeString);
						// The pattern has no year, so parsing yields 1970. Setting the current
						// year makes the value comparable with the stored times.
						date.setYear(new Date().getYear());

						long time = date.getTime();
						// Both sides are epoch milliseconds. The first qualifying line ends the
						// scan with true; a parse failure ends it through the catch with false.
						if (time > lastReportTime && time > installTime) {
							updateLastReportTime(time);
							return true;
						}
					}
				}
			} catch (Exception e) {
				Log.w("BugReporter", e);
			} finally {
				if (proc != null) {
					try {
						proc.destroy();
					} catch (Exception e) {
					}
				}
				
				// Any logcat still running under this uid is killed, whether the scan matched,
				// failed or was cancelled.
				ErrorReporter.killLogcatProcess();
			}

			return false;
		}
	}
}
