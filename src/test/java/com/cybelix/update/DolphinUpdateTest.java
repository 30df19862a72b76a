/*
 * Robolectric tests of the self-update flow. Starting the game activity kicks off an update check.
 * DolphinUpdateServiceClient builds and posts the request, then parses, saves and reorders the
 * reply. UpdateDialogBuilder dialogs cover normal and forced updates, the APK download and the
 * hand-off to InstallActivity. Private client methods are reached through the reflective call
 * helper, and progress is read back from ShadowLog messages. Each test first calls
 * DolphinUpdateManager.init, and results are read from the shared preferences file
 * "dolphin_update".
 */
package com.cybelix.update;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.ViewGroup;

import com.cybelix.game.android.LocalHttpServer;
import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.app.GameUpdateConfiguration;
import com.mimeren.browser.Network.HttpUtils;
import com.mimeren.browser.incremental_update.R;
import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.browser.update.model.DialogButton;
import com.mimeren.browser.update.model.MergedInfo;
import com.mimeren.browser.update.model.UpdateInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class DolphinUpdateTest {

    /**
     * Robolectric's application for this test; its shadow supplies the package manager, shared
     * preferences and the queue of started activities.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void gameScreenStartsTheCheck() throws Exception {
        // setup() runs the activity through create, start and resume. Idling 3 s of main-looper
        // time then lets delayed posts run, which is when the check starts and logs its type.
        Robolectric.buildActivity(GameActivityBase.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(logged("update_type/update_auto"));
        // The failure arrives in real time rather than looper time, so it is polled: up to 300
        // tries of 100 ms, about 30 s, before the assertion fails.
        for (int i = 0; !logged("update check failed"); i++) {
            assertTrue(i < 300);
            Thread.sleep(100);
        }
    }

    @Test
    public void serviceReplyIsSavedFittedAndReordered() throws Exception {
        // Makes a package named "installed" visible to the client; the reply's buttons refer to it
        // and to the unregistered "missing".
        shadowOf(mApp.getPackageManager()).addPackage("installed");
        DolphinUpdateManager.init(mApp, new GameUpdateConfiguration());
        DolphinUpdateServiceClient client = new DolphinUpdateServiceClient(new GameUpdateConfiguration());
        String me = mApp.getPackageName();
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            server.answer("/u", 200, "[{package_name:a,version_code:1,buttons:[{action:launch},"
                    + "{package_name:missing,action:launch}]},"
                    + "{package_name:b,version_code:1,auto:true,buttons:[{package_name:installed,action:download}]},"
                    + "{package_name:c,version_code:1,buttons:[{package_name:installed,action:download}]},"
                    + "{package_name:" + me + ",version_code:2,hash_code:h2},{package_name:" + me + ",version_code:1}]");
            Object body = call(client, "buildUpdateRequestBody",
                    Collections.singletonList(new BaseAppInfo("installed", 7)), true);
            // The server records each request; the posted body is URL-encoded JSON, so it is
            // decoded before parsing.
            HttpEntity entity = (HttpEntity) call(client, "requestUri", server.url("/u"), body);
            JSONObject sent = new JSONObject(URLDecoder.decode(server.requests.get(0).bodyText(), "UTF-8"));
            assertEquals(me + " 1 7 android true 12 " + AppConfig.getInstance().getAndroidIdHash(), sent.getString("package_name")
                    + " " + sent.getInt("version_code") + " " + sent.getJSONArray("apps").getJSONObject(0).getInt("version_code")
                    + " " + sent.getString("os_type") + " " + sent.getBoolean("auto") + " " + sent.length() + " "
                    + sent.getString("android_id_hash"));

            // Order matters: parse, then save (which sets the manager's browser update info and
            // the latest_hash preference), then reorder.
            List<UpdateInfo> updates = DolphinUpdateInfo.fromJson(HttpUtils.decodeEntityAsJSONArray(entity));
            call(client, "saveUpdateData2File", updates);
            call(client, "ensureBrowserUpdateAtFirstPos", updates);
            String fitted = "";
            for (UpdateInfo update : updates) {
                fitted += update.getPackageName() + update.getButtons().size();
                for (DialogButton button : update.getButtons()) {
                    fitted += button.getButtonAction();
                }
            }
            // For each entry in list order, the package name, the button count and each button's
            // action are appended. The expected string begins with this app's own package, which
            // is what ensureBrowserUpdateAtFirstPos arranged.
            assertEquals(me + "0installed0installed1launchmissing1download" + me + "0", fitted);
            // The version 2 entry for this app carries hash h2, and it appears both in the manager
            // and in the saved preference.
            assertEquals("h2 h2", DolphinUpdateManager.getInstance().getBrowserUpdateInfo().getHashCode() + " "
                    + mApp.getSharedPreferences("dolphin_update", 0).getString("latest_hash", null));
            assertTrue(logged("update_apptype/update_apptype_game"));

            // Status mapping checked: 304 gives STATUS_NO_UPDATE and 500 gives STATUS_ERROR.
            // Reflection wraps what requestUri throws, so the message is read from getCause().
            for (int[] reply : new int[][] { { 304, DolphinUpdateServiceClient.STATUS_NO_UPDATE },
                    { 500, DolphinUpdateServiceClient.STATUS_ERROR } }) {
                server.answer("/n", reply[0], "");
                try {
                    call(client, "requestUri", server.url("/n"), "x");
                    fail();
                } catch (InvocationTargetException e) {
                    assertEquals("update service status " + reply[1], e.getCause().getMessage());
                }
            }
        }
    }

    @Test
    public void updateDialogDownloadAndInstall() throws Exception {
        // A mounted external storage state is needed for the later download to have somewhere to
        // write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameActivityBase activity = Robolectric.buildActivity(GameActivityBase.class).setup().get();
        DolphinUpdateManager.init(activity, new GameUpdateConfiguration());
        MergedInfo info = merged("{package_name:p,version_code:2,type:dolphin,title:T,hash_code:h},{package_name:p,version_code:3}");
        AlertDialog dialog = show(activity, info);
        assertEquals("T", shadowOf(dialog).getTitle());
        // Two merged entries are expected to give two children in update_contents.
        assertEquals(2, ((ViewGroup) shadowOf(dialog).getView().findViewById(R.id.update_contents)).getChildCount());
        assertTrue(shadowOf(dialog).isCancelable());
        click(dialog, BUTTON_POSITIVE);
        // After the positive click, building a dialog for the same info gives null, and so does an
        // entry whose type is not dolphin.
        assertNull(new UpdateDialogBuilder(activity, info).create());
        assertNull(new UpdateDialogBuilder(activity, merged("{package_name:p,version_code:2,type:other,hash_code:o}")).create());

        // A force entry gives a dialog that cannot be cancelled. Its negative button asks for the
        // own process to be killed, which ShadowProcess records, and logs the cancel.
        dialog = show(activity, merged("{package_name:p,version_code:2,type:dolphin,force:true,hash_code:h}"));
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(logged("update_force_action/cancel"));

        Intent started;
        // The download runs asynchronously, so the wait for the started activity stays inside the
        // try block; the server must still be answering.
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            server.answer("/g.apk", 200, "application/octet-stream", new byte[] { 1, 2, 3 });
            String json = "{package_name:p,version_code:2,type:dolphin,force:true,auto:true,url:'" + server.url("/g.apk") + "'}";
            DolphinUpdateManager.getInstance().saveBrowserUpdateDataToFile(json);
            click(show(activity, merged(json)), BUTTON_POSITIVE);
            started = nextStartedActivity();
        }
        assertEquals(InstallActivity.class.getName(), started.getComponent().getClassName());
        // InstallActivity gets the downloaded file's path in the FILENAME extra.
        String path = started.getStringExtra(InstallActivity.FILENAME);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(path).toPath()));
        assertTrue(logged("apply_java_before") && logged("apply_java_end") && logged("update_intime:"));

        Robolectric.buildActivity(InstallActivity.class, started).setup();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.download_complete_title), shadowOf(ask).getTitle());
        // The APK name in the message is package-versionCode.apk: p and 2 give "p-2.apk".
        assertEquals(mApp.getString(R.string.download_complete_message, "p-2.apk"), shadowOf(ask).getMessage());
        click(ask, BUTTON_NEGATIVE);
        // filterEquals compares action, data, type, component and categories but not extras. So
        // the negative button must start a plain ACTION_VIEW of that file with the APK MIME type.
        assertTrue(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive").filterEquals(nextStartedActivity()));

        Robolectric.buildActivity(InstallActivity.class, started).setup();
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        // The positive button records the file path under update_file_path instead.
        assertEquals(path, mApp.getSharedPreferences("dolphin_update", 0).getString("update_file_path", null));

        // With NO_DIALOG set, the install view starts at once, without asking.
        Robolectric.buildActivity(InstallActivity.class, started.putExtra(InstallActivity.NO_DIALOG, true)).setup();
        assertEquals(Uri.fromFile(new File(path)), nextStartedActivity().getData());
    }

    private static MergedInfo merged(String entries) throws Exception {
        // Wraps the entries in brackets to make one JSON array. The lenient org.json parser
        // accepts the unquoted keys and values used throughout.
        return new MergedInfo(DolphinUpdateInfo.fromJson(new JSONArray("[" + entries + "]")));
    }

    private static AlertDialog show(GameActivityBase activity, MergedInfo info) {
        AlertDialog dialog = (AlertDialog) new UpdateDialogBuilder(activity, info).create();
        dialog.show();
        return dialog;
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling the main looper lets the handlers posted by the click run before the caller
        // asserts.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 30 times at 100 ms intervals, idling the looper each time, since the activity
     * may be started from another thread. It gives null on timeout.
     */
    private Intent nextStartedActivity() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(mApp).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Scans every log item of the test so far, so a match can come from any earlier step.
     * String.valueOf turns a null message into "null" rather than throwing.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (String.valueOf(item.msg).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by name only among the class's own declared methods, inherited ones excluded. The
     * arguments must fit the first method of that name that getDeclaredMethods returns. Anything
     * the method throws arrives wrapped in InvocationTargetException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
