package com.cybelix.game.android.crashreporter;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.cybelix.game.android.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Application that installs the crash reporter when it is created. Crash report and log files
 * live in "crash" under the app's files dir.
 */
public abstract class CrashReportingApplication extends Application {

    private static final String TAG = "CrashReporting";

    private static final String CRASH_DIR = "crash";
    private static final String CRASH_REPORT_FILE = "crash_report.txt";
    private static final String DEFAULT_LOG_FILE = "log.txt";

    /** Delay before the restarted app comes up, so this process is gone by then. */
    private static final long RESTART_DELAY_MILLIS = 500;

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorReporter.getInstance().init(this);
        ErrorReporter.getInstance().setReportEmail(getReportEmail());
    }

    /**
     * The address crash and bug reports are e-mailed to.
     */
    public abstract String getReportEmail();

    /**
     * The crash dialog's texts and icon, under the "RES_*" keys CrashReportDialog reads.
     */
    public abstract Bundle getCrashResources();

    public File getCrashReportFile() {
        return new File(getCrashDir(), CRASH_REPORT_FILE);
    }

    /**
     * The file a log dump goes to; logFileName may be null for the default log.
     */
    public File getCrashReportFile(String logFileName) {
        return new File(getCrashDir(), logFileName != null ? logFileName : DEFAULT_LOG_FILE);
    }

    private File getCrashDir() {
        File dir = new File(getFilesDir(), CRASH_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(TAG, "cannot create " + dir);
        }
        return dir;
    }

    /**
     * Appends the data added through ErrorReporter.addCustomData to the crash file.
     */
    public void onSaveCustomInfo(OutputStream os) throws IOException {
        for (Map.Entry<String, String> entry
                : ErrorReporter.getInstance().mCustomParameters.entrySet()) {
            os.write((entry.getKey() + " = " + entry.getValue() + "\n").getBytes("UTF-8"));
        }
    }

    /**
     * Called on an uncaught exception, before the crash report is made.
     */
    public void onCrashed(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName() + ": " + throwable);
    }

    /**
     * Brings the app back up through its launch intent shortly after this process ends.
     */
    public void onRestart() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MILLIS,
                pendingIntent);
    }
}
