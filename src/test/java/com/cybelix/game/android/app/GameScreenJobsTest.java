/*
 * Runs several jobs of GameActivityBase and ClientBaseJavaExports against an activity built for
 * each test. They cover ordered dispatch of activity results to static listener classes, the
 * first-launch shortcut broadcast, exit, keep-screen-on and push settings, event tracking, startup
 * options and the web board dialog. The listeners record their calls in the shared sCalls list, so
 * the order test compares a single string. Effects are observed through Robolectric shadows, log
 * lines and private fields read by reflection, since no device is present.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.cybelix.game.android.ui.WebDialog;
import com.cybelix.game.client.payment.PaymentJavaExports;
import com.mimeren.eshore.message.PushNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameScreenJobsTest {

    /**
     * Because this is a field initialiser, each test gets a freshly set-up activity, and the
     * static getInstance() calls below depend on it.
     */
    private final GameActivityBase mActivity =
            Robolectric.buildActivity(GameActivityBase.class).setup().get();

    /**
     * Static because listeners are registered as classes and called as static methods. It is not
     * cleared between tests, and only the order test's listeners add to it.
     */
    static final List<String> sCalls = new ArrayList<String>();

    /**
     * Returning false lets dispatch go on to the next listener, while SecondListener returns true
     * to end it.
     */
    public static class FirstListener {
        public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            sCalls.add("first " + requestCode);
            return false;
        }
    }

    public static class SecondListener {
        public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            sCalls.add("second " + requestCode);
            return true;
        }
    }

    public static class LastListener {
        public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            sCalls.add("last " + requestCode);
            return false;
        }
    }

    @Test
    public void resultListenersRunInOrderUntilOneTakesTheResult() {
        // Initialising PaymentJavaExports registers it before any payment class is.
        ReflectionHelpers.setStaticField(PaymentJavaExports.class, "mPaymentImpleListener", null);
        // Trace: FirstListener is added twice, yet the calls show a single entry, so the order is
        // First, Second, Last. Request 7 runs First, then Second, which returns true, so Last
        // never sees 7. After Second is removed, request 8 runs First and then Last, and "first 8"
        // appears only once, which proves the repeated add made no second entry.
        GameActivityBase.addActivityResultListener(FirstListener.class);
        GameActivityBase.addActivityResultListener(SecondListener.class);
        GameActivityBase.addActivityResultListener(FirstListener.class);
        GameActivityBase.addActivityResultListener(LastListener.class);
        mActivity.onActivityResult(7, Activity.RESULT_OK, null);
        GameActivityBase.removeActivityResultListener(SecondListener.class);
        mActivity.onActivityResult(8, Activity.RESULT_OK, null);
        // Removing the remaining listeners keeps these classes out of the static listener list for
        // later tests.
        GameActivityBase.removeActivityResultListener(FirstListener.class);
        GameActivityBase.removeActivityResultListener(LastListener.class);
        assertEquals("[first 7, second 7, first 8, last 8]", sCalls.toString());
    }

    @Test
    public void shortcutIsRequestedOnFirstLaunchOnly() {
        // The first-launch flag is set, yet two installShortcut calls must yield exactly one
        // INSTALL_SHORTCUT broadcast, so only the first call sends one.
        AppConfig.getInstance().saveFirstLaunch(true);
        GameActivityBase.getInstance().installShortcut(R.drawable.icon, GameActivityBase.class);
        GameActivityBase.getInstance().installShortcut(R.drawable.icon, GameActivityBase.class);
        List<Intent> sent = shadowOf(mActivity.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        // The broadcast carries the launch intent in EXTRA_SHORTCUT_INTENT, and that intent must
        // target GameActivityBase.
        Intent launch = sent.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(GameActivityBase.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void exitGameFinishesAndClearsTheInstance() throws Exception {
        GameActivityBase.getInstance().exitGame();
        // exitGame does not clear the instance at once, so the test polls up to 100 times at 20 ms
        // before asserting that it is null and the activity is finishing.
        for (int i = 0; i < 100 && GameActivityBase.getInstance() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(GameActivityBase.getInstance());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void settingsChangedKeepsScreenOnAndSwitchesPush() throws Exception {
        // sStarted is private in PushNotificationManager, so reflection is used to read whether
        // push is running.
        Field started = PushNotificationManager.class.getDeclaredField("sStarted");
        started.setAccessible(true);
        // Setting false and then true checks that each setting switches both ways, whatever state
        // it started in.
        for (boolean value : new boolean[] { false, true }) {
            ClientBaseJavaExports.onSettingsChanged("KeepScreenOn", value);
            int flags = mActivity.getWindow().getAttributes().flags;
            assertEquals(value, (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
            ClientBaseJavaExports.onSettingsChanged("push_notification_enable", value);
            assertEquals(value, started.get(null));
        }
    }

    @Test
    public void trackEventAndStartupOptionsReachTheirEnds() {
        ClientBaseJavaExports.trackEvent("level", "finish", "stage 3", 7);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BelugaTracker");
        // Tracking is seen through the last BelugaTracker log line, in the form
        // category/action/label = value.
        assertEquals("event: level/finish/stage 3 = 7", logs.get(logs.size() - 1).msg);

        StartupOptions options = ClientBaseJavaExports.getStartupOptions();
        // The address and port come from the bundled settings, and the port matches the 9001
        // checked in CommonSettingsTest.
        assertEquals("127.0.0.1", options.serverAddress);
        assertEquals(9001, options.serverPort);
    }

    @Test
    public void webBoardLoadsWithNetworkAndToastsWithout() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        String url = "http://127.0.0.1:18080/board/";
        ClientBaseJavaExports.showWebviewBroad(url);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The board must open as a WebDialog that is already showing and themed with
        // Transparent_Dialog.
        assertTrue(dialog instanceof WebDialog && dialog.isShowing());
        assertEquals(R.style.Transparent_Dialog,
                ((ContextThemeWrapper) dialog.getContext()).getThemeResId());
        WebView web = dialog.findViewById(idNamed("board_webview"));
        // The WebView must have loaded exactly the URL passed in, and the close button must
        // dismiss the dialog.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        dialog.findViewById(idNamed("board_close")).performClick();
        assertFalse(dialog.isShowing());

        // The reset makes the null from getLatestDialog() below prove that no new dialog was
        // opened.
        ShadowDialog.reset();
        // A null active network is how the test makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ClientBaseJavaExports.showWebviewBroad(url);
        assertEquals("抱歉，当前无网络连接！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private int idNamed(String name) {
        // getIdentifier returns 0 for an unknown name, in which case findViewById finds no view.
        return mActivity.getResources().getIdentifier(name, "id", mActivity.getPackageName());
    }
}
