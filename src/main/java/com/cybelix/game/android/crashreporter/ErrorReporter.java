/*
 * Installs itself as the default uncaught exception handler and builds crash and bug reports. A
 * report joins build, package, storage and memory details, the custom key/value pairs, and CPU and
 * GPU text into one Properties-based string. A fresh logcat dump is written to the application's
 * crash report file. The two are then zipped into a single report.zip in the temp directory for
 * upload, or handed to CrashReportDialog for email. init must run before any report method,
 * because they all go through mApplication.
 */
package com.cybelix.game.android.crashreporter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.ResourcesManager;
import com.cybelix.game.android.utils.CpuInfo;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.ProcessUtil;
import com.cybelix.game.android.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The crash report generation class.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static final String USER_KEY = "User";
	private static final String LOCAL_KEY = "Local";
	private static final String TYPE_KEY = "Type";
	private static final String TIME_KEY = "Time";
	private static final String TAGS_KEY = "Tags";
	private static final String PRODUCT_KEY = "Product";
	private static final String MODEL_KEY = "Model";
	private static final String ID_KEY = "Id";
	private static final String HOST_KEY = "Host";
	private static final String FINGERPRINT_KEY = "FingerPrint";
	private static final String DISPLAY_KEY = "Display";
	private static final String DEVICE_KEY = "Device";
	private static final String CUSTOM_DATA_KEY = "CustomData";
	private static final String BRAND_KEY = "Brand";
	private static final String BOARD_KEY = "Board";
	private static final String TOTAL_MEM_SIZE_KEY = "TotalMem";
	private static final String AVAILABLE_MEM_SIZE_KEY = "AvailableMem";
	private static final String SDK_VERSION_KEY = "SDKVersion";
	private static final String ANDROID_VERSION_KEY = "AndroidVersion";
	private static final String PHONE_MODEL_KEY = "PhoneModel";
	private static final String PACKAGE_NAME_KEY = "PackageName";
	private static final String VERSION_CODE_KEY = "VersionCode";
	private static final String VERSION_NAME_KEY = "VersionName";
	private static final String STACK_TRACE_KEY = "StackTrace";
	private static final String LOG_TAG = "ACRA";
	/**
	 * Every zip path uses this one file name in the temp directory. The literal also serves as the
	 * lock object, since identical string literals are one interned instance.
	 */
	private static final String REPORT_FILE = "report.zip";
	private static final String REPORT_SERVER_URL = "https://reports.example/api/1/upload/";

	/**
	 * Filled by String.format with the target path. -d dumps the buffered log and exits instead of
	 * streaming, -v time puts a date and time on each line, and -f writes to the file.
	 */
	private static final String LOG_COMMAND_TEMP = "logcat -d -v time -f %s\n";

	/**
	 * Not synchronized. Its entries are copied into the CustomData property of every report that
	 * createReportInfo builds.
	 */
	Map<String, String> mCustomParameters = new HashMap<String, String>();
	private CrashReportingApplication mApplication;
	private Thread.UncaughtExceptionHandler mDfltExceptionHandler;

	public boolean shouldAutoReport() {
		return true;
	}

	public void addCustomData(String key, String value) {
		mCustomParameters.put(key, value);
	}

	/**
	 * Joins the entries as "key = value" lines in HashMap iteration order, so the order is
	 * unspecified. For example, {level=3} gives "level = 3\n", and an empty map gives an empty
	 * string.
	 */
	private String createCustomInfoString() {
		String CustomInfo = "";
		Iterator<String> iterator = mCustomParameters.keySet().iterator();

		while (iterator.hasNext()) {
			String CurrentKey = iterator.next();
			String CurrentVal = mCustomParameters.get(CurrentKey);
			CustomInfo += CurrentKey + " = " + CurrentVal + "\n";
		}

		return CustomInfo;
	}

	private static ErrorReporter mInstanceSingleton;

	/**
	 * Creates the instance on the first call, without locking.
	 */
	public static ErrorReporter getInstance() {
		if (mInstanceSingleton == null) {
			mInstanceSingleton = new ErrorReporter();
		}

		return mInstanceSingleton;
	}

	/**
	 * Saves the handler installed before this one so disable can restore it. This object then
	 * handles every thread that has no handler of its own.
	 */
	public void init(CrashReportingApplication context) {
		mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		mApplication = context;
	}

	/**
	 * Get available internal memory size
	 * 
	 * @return Number of available bytes
	 */
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// The int block size and count are widened to long before the multiply. For example,
		// 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
		return availableBlocks * blockSize;
	}

	/**
	 * Get total internal memory size
	 * 
	 * @return Number of total available bytes
	 */
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return totalBlocks * blockSize;
	}

	/**
	 * Attempts to retrieve all the information that will be reported.
	 * 
	 * @param context
	 * @param crashProperties
	 */
	private void retrieveCrashData(Context context, Properties crashProperties) {
		// Any exception stops filling at that point. Properties already put remain, later ones are
		// missing, and nothing reaches the caller.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

			if (pi != null) {
				crashProperties.put(
						VERSION_NAME_KEY,
						(pi.versionName != null) ? pi.versionName : "not set");
				crashProperties.put(VERSION_CODE_KEY,
						Integer.toString(pi.versionCode));
			} else {
				crashProperties.put(PACKAGE_NAME_KEY,
						"Package info unavailable");
			}

			crashProperties.put(PACKAGE_NAME_KEY, context.getPackageName());

			crashProperties.put(PHONE_MODEL_KEY, android.os.Build.MODEL);
			crashProperties.put(ANDROID_VERSION_KEY,
					android.os.Build.VERSION.RELEASE);
			crashProperties.put(SDK_VERSION_KEY, android.os.Build.VERSION.SDK);
			crashProperties.put(BOARD_KEY, android.os.Build.BOARD);
			crashProperties.put(BRAND_KEY, android.os.Build.BRAND);
			crashProperties.put(DEVICE_KEY, android.os.Build.DEVICE);
			crashProperties.put(DISPLAY_KEY, android.os.Build.DISPLAY);
			crashProperties.put(FINGERPRINT_KEY, android.os.Build.FINGERPRINT);
			crashProperties.put(HOST_KEY, android.os.Build.HOST);
			crashProperties.put(ID_KEY, android.os.Build.ID);
			crashProperties.put(MODEL_KEY, android.os.Build.MODEL);
			crashProperties.put(PRODUCT_KEY, android.os.Build.PRODUCT);
			crashProperties.put(TAGS_KEY, android.os.Build.TAGS);
			// Build.TIME is milliseconds since the epoch; toGMTString renders it in GMT whatever
			// the device time zone.
			crashProperties.put(TIME_KEY, new Date(android.os.Build.TIME)
					.toGMTString());
			crashProperties.put(TYPE_KEY, android.os.Build.TYPE);
			crashProperties.put(USER_KEY, android.os.Build.USER);

			crashProperties.put(LOCAL_KEY, java.util.Locale.getDefault()
					.toString());

			// Formatter.formatFileSize turns the byte counts into readable units for the current
			// locale.
			crashProperties.put(TOTAL_MEM_SIZE_KEY,
					Formatter.formatFileSize(context,
							getTotalInternalMemorySize()));
			crashProperties.put(AVAILABLE_MEM_SIZE_KEY,
					Formatter.formatFileSize(context,
							getAvailableInternalMemorySize()));

			// Device Memories Info
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(info);

			// Dividing by 0x100000 (1,048,576) truncates to whole mebibytes, so 1,610,612,736
			// bytes becomes 1536MB. The threshold is the free-memory level at which the system
			// treats memory as low.
			crashProperties.put("AvailRAM", (info.availMem / 0x100000L) + "MB");
			crashProperties.put("Threshold",
					(info.threshold / 0x100000L) + "MB");

			crashProperties.put("AndroidIdHash", AppConfig.getInstance()
					.getAndroidIdHash());
			crashProperties.put("CID",
					AppConfig.getInstance().getClientGUID());

		} catch (Exception e) {
			Log.e(LOG_TAG, "Error while retrieving crash data", e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try {
			// onCrashed runs before the dialog is shown. If either call throws, the process is
			// killed and exits with status 10. The handler saved by init is reinstated only by
			// disable.
			mApplication.onCrashed(t, e);
			handleException(e);
		} catch (Throwable crashException) {
			// Ignore and let the VM crash
			crashException.printStackTrace();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

	void handleException(Throwable e) {

		// A null throwable is replaced so that a report requested by the developer still carries a
		// stack trace.
		if (e == null) {
			e = new Exception("Report requested by developer");
		}

		String causeString = Log.getStackTraceString(e);
		// Logging under the AndroidRuntime tag puts the trace beside ordinary crash output, so any
		// later logcat dump includes it.
		android.util.Log.e("AndroidRuntime", causeString);

		CrashReportDialog.show(mApplication, mReportEmail, causeString, null,
				true);
	}

	ArrayList<String> appendLogFile(ArrayList<String> attachedFiles) {
		return appendLogFile(null, attachedFiles);
	}

	ArrayList<String> appendLogFile(String logFileName,
			ArrayList<String> attachedFiles) {
		// A null name selects the application's default crash report file. Append is false, so
		// earlier content is discarded before logcat dumps into it.
		String logFile = mApplication.getCrashReportFile(logFileName).getPath();

		saveLogToFile(logFile, false);

		// The log file is always the first entry, followed by any attachments. A null attachment
		// list gives a one-entry list.
		ArrayList<String> list = new ArrayList<String>();
		list.add(logFile);
		if (attachedFiles != null) {
			list.addAll(attachedFiles);
		}

		return list;
	}

	void sendCrashReport(String to, String subject, String text,
			ArrayList<String> attachedFiles) {
		CrashReportDialog.sendEmail(mApplication, to, subject, text,
				appendLogFile(attachedFiles));
	}

	void reportCrashToServerAsync(final ArrayList<String> files) {
		// The upload description is built on the calling thread. Zipping and uploading then run on
		// a new thread, and files may be null.
		final String localPackageInfo = createUploadFileInfo();
		new Thread() {
			@Override
			public void run() {
				reportCrashToServerSync(files, localPackageInfo);
			}
		}.start();
	}

	void reportCrashToServerSync(ArrayList<String> files, String extraInfo) {

		// 可能出现同时上报的情况，所以这里加一个锁
		synchronized (REPORT_FILE) {
			File reportZipFile = new File(AppConfig.getInstance().getTempDir(),
					REPORT_FILE);

			// The zip holds the fresh log dump, the given files and the createReportInfo text. The
			// upload also stays inside the lock, so another report cannot rewrite the zip while it
			// is being sent.
			ZipUtils.zip(reportZipFile.getPath(),
					appendLogFile(files), createReportInfo());

			FileUploader uploader = new FileUploader();
			uploader.uploadFile(reportZipFile, REPORT_SERVER_URL, extraInfo);
		}
	}

	void sendBugReport(String to, String subject, String extraText,
			ArrayList<String> attachments) {
		sendBugReport(to, subject, extraText, null, attachments);
	}

	void sendBugReport(String to, String subject, String extraText,
			String logFileName, ArrayList<String> attachments) {
		CrashReportDialog.sendEmail(mApplication, to, subject,
				createReportInfo(extraText),
				appendLogFile(logFileName, attachments));
	}

	/**
	 * Saves the crash report to the crash report file.
	 * 
	 * @param crashProperties
	 *            contains the report data
	 * @param stackString
	 *            the stack trace to append, may be null
	 * @return the path of the written file, or null on failure
	 */
	private String saveCrashReportFile(Properties crashProperties,
			String stackString) {

		String path = null;

		try {
			Log.d(LOG_TAG, "Writing crash report file.");
			File file = mApplication.getCrashReportFile();

			File dir = file.getParentFile();
			if (dir.exists() == false) {
				dir.mkdirs();
			}

			// The file is overwritten, not appended. store writes a date comment and escaped
			// key=value lines, then the stack text, then whatever the application adds.
			FileOutputStream trace = new FileOutputStream(file);

			crashProperties.store(trace, "");

			if (stackString != null) {
				trace.write(stackString.getBytes());
				trace.write("\n\n".getBytes());
			}

			// do other custom info
			mApplication.onSaveCustomInfo(trace);

			trace.flush();
			trace.close();
			path = file.getPath();
		} catch (Exception e) {
			Log.e(LOG_TAG, "An error occured while writing the report file...",
					e);
		}
		return path;
	}

	/**
	 * Returns the available properties of the properties list as a string.
	 * 
	 * @param crashProperties
	 * @return the properties text, or an empty string on failure
	 */
	static String getPropertiesText(Properties crashProperties) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		String text = "";

		try {
			crashProperties.store(stream, "Device info");
			text = new String(stream.toByteArray(), "ISO-8859-1");
		} catch (IOException e) {
			Log.w(e);
		}

		return text;
	}

	public void disable() {
		// Without an earlier init nothing is saved, and the current default handler stays in
		// place.
		if (mDfltExceptionHandler != null) {
			Thread.setDefaultUncaughtExceptionHandler(mDfltExceptionHandler);
		}
	}

	private static void saveLogToFile(String file) {
		saveLogToFile(file, true);
	}

	private static void saveLogToFile(final String file, final boolean append) {
		try {
			// The dump runs on a worker thread while this thread waits on lockObject for at most
			// five seconds. This bounds how long a hung logcat can hold up reporting.
			final Object lockObject = new Object();
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (!append) {
							// Clear Log file.
							File f = new File(file);
							// Delete followed by create leaves an empty file for logcat -f to
							// fill.
							f.delete();
							f.createNewFile();
						}

						// Any logcat process already running under this app's uid is ended before
						// the new one starts.
						killLogcatProcess();

						Process process = Runtime.getRuntime().exec(
								String.format(LOG_COMMAND_TEMP, file));
					    process.waitFor();
					    process.destroy();
					}
					catch (Exception e) {
						Log.e(LOG_TAG, "saveLogToFile failed", e);
					}

					// The notify runs after both success and failure, so the waiting thread is
					// released as soon as the worker finishes.
					synchronized (lockObject) {
						lockObject.notify();
					}
				}
			});
			thread.start();

			synchronized (lockObject) {
				try {
					// timeout: 5s
					lockObject.wait(5 * 1000);
				}
				catch (Exception e) {
				}
			}

			try {
				// After the wait, the worker is interrupted and every logcat under this uid is
				// killed, so a dump still running past the timeout is stopped.
				thread.interrupt();
			}
			catch (Exception e) {
			}

			killLogcatProcess();

			Log.i(LOG_TAG, "saveLogToFile finished.");
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "saveLogToFile failed", e);
		}
	}

	static void killLogcatProcess() {
		ProcessUtil.killAllProcessWithOurUid("logcat");
	}

	private String mReportEmail;

	public void setReportEmail(String reportEmail) {
		mReportEmail = reportEmail;
	}

	public File createReportFile(String callStack) {
		File reportZipFile = new File(AppConfig.getInstance().getTempDir(),
				REPORT_FILE);

		// The report text is gathered before the lock is taken. Only the zip write is serialized
		// against reportCrashToServerSync.
		String reportInfo = createReportInfo(callStack);
		
		synchronized (REPORT_FILE) {
			ZipUtils.zip(reportZipFile.getPath(), appendLogFile(null), reportInfo);
		}

		return reportZipFile;
	}

	private String createUploadFileInfo(){
		// The result has the form package_versionCode_engineVersion. For example, package p with
		// version code 42 and engine version 7 gives p_42_7.
		String engineVersionCode = ResourcesManager.loadBuiltInResourceVersion();
		return mApplication.getPackageName() + "_"
		        + AppConfig.getInstance().getVersionCode() + "_"
				+ engineVersionCode;
	}
	
	public String createReportInfo(){
		return createReportInfo(null);
	}
	
	public String createReportInfo(String extraText){
		// Sections are added in order: the stored properties including CustomData, a newline, the
		// CPU info and EGL config text, then extraText only when it is non-null and non-empty.
		Properties crashProperties = new Properties();
		retrieveCrashData(mApplication, crashProperties);

		crashProperties.put(CUSTOM_DATA_KEY, createCustomInfoString());

		StringBuilder builder = new StringBuilder();
		builder.append(getPropertiesText(crashProperties));
		builder.append("\n");
		
		// device info begin
		String cpuInfo = CpuInfo.getInstance().readCpuInfo();
		String gpuInfo = GameBugReporter.getGPUInfo();
		String deviceInfo = cpuInfo + "\n" + gpuInfo;
	
		builder.append(deviceInfo);
		builder.append("\n");
		// device info end
		
		if(!TextUtils.isEmpty(extraText)){
			builder.append(extraText);
			builder.append("\n");
		}
		
		return builder.toString();
	}

	public void uploadReportFile(File file){
		// Runs on the calling thread without the REPORT_FILE lock, using the same description
		// string as the asynchronous path.
		FileUploader uploader = new FileUploader();
		uploader.uploadFile(file, REPORT_SERVER_URL, createUploadFileInfo());
	}
	
	public File getLastReportFile(){
		// Only builds the path of the shared zip; it does not check that the file exists.
		return new File(AppConfig.getInstance().getTempDir(), REPORT_FILE);
	}
}
