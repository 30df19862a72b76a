/*
 * Activity that offers to send a crash report. onCreate reads the intent extras and fills any gaps
 * from the application's crash resource bundle and report email. It then quits when there is no
 * email, uploads the report file list in the background when auto-reporting, or builds a dialog
 * with the formatted report text and cancel, report and optional restart buttons. The report
 * button uploads the file on a background task, then opens an email chooser; cancel and restart
 * either finish the activity or kill the process, depending on the kill-process extra. Static
 * helpers compose email intents, delegate bug reports to ErrorReporter, and launch this activity
 * after writing the report file on a new thread.
 */
package com.cybelix.game.android.crashreporter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cybelix.game.android.app.R;
import com.cybelix.game.android.utils.AsyncTaskUtils;
import com.cybelix.game.android.utils.DisplayManager;
import com.cybelix.game.android.utils.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Error Report Dialog.
 * <p>
 * 对话框，可以显示错误报告信息，在用户许可的情况下提交到服务器，也可以发送到指定邮箱.
 *
 */
public class CrashReportDialog extends Activity {
    private static final String TAG = CrashReportDialog.class.getSimpleName();

    /**
     * 错误报告发送的邮箱地址
     */
    public static final String EXTRA_REPORT_EMAIL = "REPORT_EMAIL";

    /**
     * 错误报告日志正文，将显示在对话框中
     */
    public static final String EXTRA_REPORT_MESSAGE = "REPORT_MESSAGE";

    /**
     * 错误报告对话框标题
     */
    public static final String EXTRA_REPORT_TITLE = "REPORT_TITLE";

    /**
     * 错误报告邮件主题
     */
    public static final String EXTRA_EMAIL_SUBJECT = "EMAIL_SUBJECT";

    /**
     * 错误报告邮件内容
     */
    public static final String EXTRA_EMAIL_TEXT = "EMAIL_TEXT";

    /**
     * 错误报告文件路径，未设置时由ErrorReporter生成
     */
    public static final String EXTRA_REPORT_FILE = "REPORT_FILE";

    /**
     * 错误报告文件列表，自动上报时传给上报服务器
     */
    public static final String EXTRA_REPORT_FILE_LIST = "REPORT_FILE_LIST";

    /**
     * 在崩溃错误对话框左侧图标，默认是系统对话框图标。
     */
    private static final int CRASH_DIALOG_LEFT_ICON = android.R.drawable.ic_dialog_alert;

    /**
     * 程序结束运行时是否杀死进程
     */
    public static final String EXTRA_EXIT_KILL_PROCESS = "EXIT_KILL_PROCESS";

    /**
     * Call stack text, used to write a report file when no file path is passed and carried by the
     * auto-test exception.
     */
    public static final String EXTRA_CALL_STACK = "CALL_STACK";

    /**
     * Files handed to the server upload when ErrorReporter chooses automatic reporting; null if
     * the extra is absent.
     */
    private ArrayList<String> mReportFileList = null;

    private String mReportEmail = null;
    private String mEmailSubject = null;
    private String mEmailText = null;
    private boolean mKillProcess;
    private String mCallStack = null;

    /**
     * 测试读取崩溃路径标记内容
     */
    private static final String TAG_BEGIN_CONTENT = "GameAutoTestBegin";
    private static final String TAG_END_CONTENT = "GameAutoTestEnd";

    /**
     * Prefix for the logged report path, printed between the begin and end markers during
     * auto-test runs.
     */
    private static final String TAG_REPORT_FILE_PATH = "Game_Report_File_Path:";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        mReportFileList = intent.getStringArrayListExtra(EXTRA_REPORT_FILE_LIST);

        mReportEmail = intent.getStringExtra(EXTRA_REPORT_EMAIL);
        mEmailSubject = intent.getStringExtra(EXTRA_EMAIL_SUBJECT);
        mEmailText = intent.getStringExtra(EXTRA_EMAIL_TEXT);
        // Defaults to true, so cancel and restart kill the process unless the caller asks
        // otherwise.
        mKillProcess = intent.getBooleanExtra(EXTRA_EXIT_KILL_PROCESS, true);
        mCallStack = intent.getStringExtra(EXTRA_CALL_STACK);

        // dialog title must requested at first
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        // The cast requires the app's Application class to be CrashReportingApplication; any other
        // class throws ClassCastException here.
        CrashReportingApplication application = (CrashReportingApplication) getApplication();
        Bundle resources = application.getCrashResources();
        mCrashResources = resources;

        if (mEmailSubject == null) {
            mEmailSubject = resources.getString("RES_EMAIL_SUBJECT");
        }

        // Each missing extra falls back to a value from the crash resource bundle or, for the
        // address, from the application.
        String emailDefaultText = resources.getString("RES_EMAIL_TEXT");
        if (mEmailText == null) {
            mEmailText = emailDefaultText;
        }

        if (mReportEmail == null) {
            mReportEmail = application.getReportEmail();
        }

        // With no address even after the fallback, no dialog is shown at all.
        if (mReportEmail == null) {
            // no report email, exit directly
            finish();
            return;
        }

        // Automatic reporting skips the dialog: the file list is uploaded asynchronously and the
        // activity closes at once.
        if (ErrorReporter.getInstance().shouldAutoReport()) {
            ErrorReporter.getInstance().reportCrashToServerAsync(mReportFileList);
            finish();
            return;
        }

        String reportFilePath = intent.getStringExtra(EXTRA_REPORT_FILE);
        final File reportFile;
        // A path passed by show is reused; otherwise a new report file is written from the call
        // stack here on the UI thread.
        if (reportFilePath != null) {
            reportFile = new File(reportFilePath);
        } else {
            reportFile = ErrorReporter.getInstance().createReportFile(mCallStack);
        }

        if (reportFile == null) {
            Log.e(TAG, "reportFile is null");
            finish();
            return;
        }

        String reportFileSize = Formatter.formatFileSize(this, reportFile.length());

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(10, 10, 10, 10);
        mainLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        ScrollView textScrollView = new ScrollView(this);
        // Weight 1 lets the scrolling text take all the height left after the button row.
        mainLayout.addView(textScrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 1));

        TextView textView = new TextView(this);
        int padding = DisplayManager.dipToPixel(10);
        textView.setPadding(padding, padding, padding, padding);

        String dialogText = intent.getStringExtra(EXTRA_REPORT_MESSAGE);
        if (dialogText == null) {
            dialogText = resources.getString("RES_DIALOG_TEXT");
        }

        // The dialog text acts as a format string, so "Report size: %s" becomes "Report size: "
        // followed by the size string. Text with no specifier is shown unchanged, and a %d
        // specifier would throw because the argument is a string.
        dialogText = String.format(dialogText, reportFileSize);

        textView.setText(dialogText);
        textScrollView.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        buttonLayout.setPadding(buttonLayout.getPaddingLeft(), 10, buttonLayout.getPaddingRight(),
                buttonLayout.getPaddingBottom());

        Button cancelButton = new Button(this);
        cancelButton.setText(resources.getString("RES_BUTTON_CANCEL"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
        // Each button gets weight 1, so two or three buttons split the row width equally.
        buttonLayout.addView(cancelButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1));

        Button reportButton = new Button(this);
        reportButton.setText(resources.getString("RES_BUTTON_REPORT"));
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload continues on a background task while finish closes the dialog at
                // once; the email step runs when the upload returns.
                sendReportAndEmailAsync(reportFile);

                finish();
            }
        });

        buttonLayout.addView(reportButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 1));

        String restartButtonText = resources.getString("RES_BUTTON_RESTART");
        // The restart button appears only when its resource holds non-empty text.
        if (restartButtonText != null && restartButtonText.length() > 0) {
            Button restartButton = new Button(this);
            restartButton.setText(restartButtonText);
            restartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The application's restart hook runs before exit, which may then kill this
                    // process.
                    application.onRestart();
                    exit();
                }
            });
            buttonLayout.addView(restartButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, 1));
        }
        mainLayout.addView(buttonLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        setContentView(mainLayout);

        String dialogTitle = intent.getStringExtra(EXTRA_REPORT_TITLE);
        if (dialogTitle == null) {
            dialogTitle = resources.getString("RES_DIALOG_TITLE");
        }

        setTitle(dialogTitle);

        // A resource id of 0 means none was configured, so the system alert icon is used instead.
        int resDialogIcon = resources.getInt("RES_DIALOG_ICON");
        if (resDialogIcon != 0) {
            // FEATURE_LEFT_ICON was requested before setContentView, which is what allows this
            // drawable to be set.
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, resDialogIcon);
        } else {
            getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, CRASH_DIALOG_LEFT_ICON);
        }

        // With the auto-test switch on, the report path is logged between fixed markers so a log
        // reader can pick it out. The activity then throws AutoTestException carrying the call
        // stack.
        if (AutoTestUtil.AUTO_TEST_FLAG) {
            Log.e(TAG, TAG_BEGIN_CONTENT);
            Log.e(TAG, " " + TAG_REPORT_FILE_PATH + reportFile.getPath());
            Log.e(TAG, TAG_END_CONTENT);
            throw new AutoTestException(mCallStack);
        }

    }

    /**
     * Crash resource bundle kept from onCreate.
     */
    private Bundle mCrashResources;

    private void sendReportAndEmailAsync(final File reportFile) {
        // send report file async first
        AsyncTask<Void, Void, Void> sendReportTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The upload runs on a background thread, so it does not block the UI thread.
                ErrorReporter.getInstance().uploadReportFile(reportFile);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after uploadReportFile returns; the toast and the email
                // chooser follow whatever the outcome, since no result is passed back.
                Toast.makeText(CrashReportDialog.this, getString(R.string.crash_report_send_toast), Toast.LENGTH_SHORT)
                        .show();
                // Passing true adds FLAG_ACTIVITY_NEW_TASK, because the report button has already
                // finished this activity by now.
                sendEmail(CrashReportDialog.this, mReportEmail, mEmailSubject, mEmailText, true);
            };

        };
        AsyncTaskUtils.executeAsyncTask(sendReportTask);
    }

    /**
     * 点击“取消”或者“重启”按钮，程序是否退出由{@link #mKillProcess}决定
     */
    private void exit() {
        // Killing the process ends the app at once; otherwise only this activity closes.
        if (mKillProcess) {
            killProcess();
        } else {
            finish();
        }
    }

    private static void killProcess() {
        // Kills the current process by its own pid; System.exit is reached only if the kill has
        // not yet taken effect.
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    /**
     * 弹出邮件客户端选择界面，选择后直接发送，发送给指定的人。
     * 
     * @param ctx
     *            应用上下文
     * @param recipients
     *            接收错误报告邮件人的电子邮箱地址
     * @param subject
     *            错误报告邮件主题
     * @param text
     *            错误报告邮件内容，正文应该是英文
     */
    public static final void sendEmail(Context ctx, String recipients, String subject, String text) {
        // Without NEW_TASK the chooser must be started from an Activity context, since Android
        // rejects starting an activity from other contexts without that flag.
        sendEmail(ctx, recipients, subject, text, false);
    }

    /**
     * 弹出邮件客户端选择界面，选择后直接发送，发送给指定的人
     * 
     * @param ctx
     *            应用上下文
     * @param recipients
     *            接收错误报告邮件人的电子邮箱地址
     * @param subject
     *            错误报告邮件主题
     * @param text
     *            错误报告邮件内容，正文应该是英文
     * @param fromContext
     *            是否以新任务方式启动邮件界面
     */
    public static final void sendEmail(Context ctx, String recipients, String subject, String text, boolean fromContext) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The recipient string is appended to "mailto:" as is, so ACTION_SENDTO offers only email
        // apps.
        intent.setData(Uri.parse("mailto:" + recipients));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        if (fromContext) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            // A null chooser title leaves the title to the system; with no matching app the
            // exception is caught and nothing happens.
            ctx.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException ex) {
            // no email application. do nothings
        }
    }

    public static void sendEmail(Context ctx, String to, String subject, String text, ArrayList<String> attachments) {
        try {
            // Null or empty attachments fall back to the plain mailto email, which starts without
            // NEW_TASK.
            if (attachments == null || attachments.size() == 0) {
                // 如果没有附件，发送不带附件的邮件
                sendEmail(ctx, to, subject, text);
                return;
            }

            // Example: two paths use ACTION_SEND_MULTIPLE with an ArrayList of two file URIs,
            // while one path uses ACTION_SEND with a single URI.
            boolean multiAttachments = attachments.size() > 1;
            Intent intent = new Intent(multiAttachments ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

            String[] tos = { to };
            intent.putExtra(Intent.EXTRA_EMAIL, tos);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            if (multiAttachments) {
                ArrayList<Uri> uris = new ArrayList<Uri>(attachments.size());
                for (String file : attachments) {
                    uris.add(Uri.fromFile(new File(file)));
                }
                intent.putExtra(Intent.EXTRA_STREAM, uris);
            } else {
                Uri uri = Uri.fromFile(new File(attachments.get(0)));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }

            // A generic binary type lets any app that accepts streams take the share, not only
            // email apps.
            intent.setType("application/octet-stream");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ctx.startActivity(intent);
        } catch (Exception e) {
            // Any failure, including no app able to handle the intent, is printed and no email is
            // sent.
            e.printStackTrace();
        }
    }

    /**
     * Both sendBugReport overloads pass their arguments straight to ErrorReporter.
     */
    public static void sendBugReport(String recipients, String subject, String comment, ArrayList<String> attachments) {
        ErrorReporter.getInstance().sendBugReport(recipients, subject, comment, attachments);
    }

    public static void sendBugReport(String recipients, String subject, String comment, String logFileName,
            ArrayList<String> attachments) {
        ErrorReporter.getInstance().sendBugReport(recipients, subject, comment, logFileName, attachments);
    }

    public static void show(final Context context, final String reportEmail, final String callStack,
            String dialogMessage, final boolean killProcess) {
        // NEW_TASK is added because context may be any Context, not only an Activity.
        final Intent intent = new Intent(context, CrashReportDialog.class);
        intent.putExtra(EXTRA_REPORT_EMAIL, reportEmail);
        intent.putExtra(EXTRA_CALL_STACK, callStack);

        intent.putExtra(EXTRA_EXIT_KILL_PROCESS, killProcess);
        intent.putExtra(EXTRA_REPORT_MESSAGE, dialogMessage);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The report file is written on a new thread, so the caller does not wait for it.
        new Thread() {
            @Override
            public void run() {
                File reportFile = ErrorReporter.getInstance().createReportFile(callStack);

                // Passing the path stops onCreate from writing a second report file.
                intent.putExtra(EXTRA_REPORT_FILE, reportFile.getPath());
                context.startActivity(intent);

                // When killProcess is true, the process is killed from this thread right after
                // startActivity returns.
                if (killProcess) {
                    killProcess();
                }
            }
        }.start();
    }
}
