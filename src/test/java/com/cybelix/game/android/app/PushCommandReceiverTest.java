package com.cybelix.game.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.mimeren.eshore.message.model.Command;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushCommandReceiverTest {

    /**
     * The action value a push command must carry to be acted on.
     */
    private static final String ACTION = "com.mimeren.eshore.action.apppage.url";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private static int queuedGameEvents() {
        // Counts the events waiting on the GL view through its private mPendingEvents list.
        return ReflectionHelpers.<List<?>>getField(Cocos2dxGLSurfaceView.getInstance(), "mPendingEvents").size();
    }

    private static boolean logged(String text) {
        // Searches every captured log line under any tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void handle(String params) {
        PushCommandReceiver.handlePushCommand(mApp, new Intent()
                .putExtra(PushCommandReceiver.EXTRA_COMMAND_ACTION, ACTION)
                .putExtra("apppage_params", params));
    }

    @Test
    public void pushClientCommandReachesTheGameAtTheScreensDelayedStart() throws Exception {
        // Executing a parsed apppage command posts to the main looper, and idling it sends out the
        // intent that starts GameActivityBase with the action extra.
        Command.parse("apppage", new JSONObject().put("apppage_params", "game://action?stage=3"))
                .execute(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(GameActivityBase.class.getName(), started.getComponent().getClassName());
        assertEquals(ACTION, started.getStringExtra(PushCommandReceiver.EXTRA_COMMAND_ACTION));

        int queued = queuedGameEvents();
        // Starting the activity with that intent delivers the command. The 2000 ms of looper time
        // covers the delayed start, after which one event is queued and the query stage=3 is
        // tracked.
        Robolectric.buildActivity(GameActivityBase.class, started).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(queued + 1, queuedGameEvents());
        assertTrue(logged("event: push_command/open_url/stage=3"));
    }

    @Test
    public void commandRunsByItsKindOfUrl() throws Exception {
        ShadowApplication shadowApp = shadowOf(mApp);
        // An intent with params but no action, then one with the action but no params: neither
        // starts anything.
        PushCommandReceiver.handlePushCommand(mApp,
                new Intent().putExtra("apppage_params", "http://127.0.0.1/news"));
        assertNull(shadowApp.getNextStartedActivity());
        PushCommandReceiver.handlePushCommand(mApp,
                new Intent().putExtra(PushCommandReceiver.EXTRA_COMMAND_ACTION, ACTION));
        assertNull(shadowApp.getNextStartedActivity());

        // callapp naming this app's package starts its launcher activity, while an uninstalled
        // package starts nothing.
        handle("game://callapp?pn=" + mApp.getPackageName());
        assertEquals(GameActivityBase.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());
        handle("game://callapp?pn=com.example.absent");
        assertNull(shadowApp.getNextStartedActivity());

        // An http URL opens as ACTION_VIEW while a network is active.
        handle("http://127.0.0.1/news");
        Intent view = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/news", view.getDataString());

        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Offline, the link isn't opened and a toast is shown instead.
        handle("http://127.0.0.1/news");
        assertNull(shadowApp.getNextStartedActivity());
        assertEquals("当前无网络连接，无法打开链接内容！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingPushDialogShowsOnceAndItsButtonRunsTheCommand() throws Exception {
        SharedPreferences pending = mApp.getSharedPreferences("pending_notification",
                Context.MODE_PRIVATE);
        // The stored dialog JSON holds title, description, click_action and click_value, with
        // message_id kept beside it.
        pending.edit().putString("dialog", "{\"title\":\"News\",\"description\":\"Stage 3 is open\","
                + "\"click_action\":\"apppage\",\"click_value\":"
                + "{\"apppage_params\":\"game://action?stage=3\"}}")
                .putInt("message_id", 7).commit();
        Robolectric.buildActivity(GameActivityBase.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("Stage 3 is open", shadowOf(dialog).getMessage().toString());
        // Both keys are gone once the dialog is shown, so it can't appear again on a later start.
        assertFalse(pending.contains("dialog") || pending.contains("message_id"));

        // The positive button runs the click command, which after idling is the same apppage
        // intent carrying the stored params.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ACTION, started.getStringExtra(PushCommandReceiver.EXTRA_COMMAND_ACTION));
        assertEquals("game://action?stage=3", started.getStringExtra("apppage_params"));
    }

    @Test
    public void pendingPushDialogWithBadJsonShowsNothingAndIsRemoved() {
        SharedPreferences pending = mApp.getSharedPreferences("pending_notification",
                Context.MODE_PRIVATE);
        // Truncated JSON shows no dialog, yet both keys are still cleared.
        pending.edit().putString("dialog", "{\"title\":").putInt("message_id", 8).commit();
        Robolectric.buildActivity(GameActivityBase.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(pending.contains("dialog") || pending.contains("message_id"));
    }
}
