/*
 * Robolectric tests, run under ApacheHttpFromJarRunner, of paying through DiandianPaySDK. Before
 * each test the game activity is launched, payments are configured, and the count of events
 * already queued for the game is noted. Each pay call goes through
 * PaymentJavaExports.payByProvider and waits for a new dialog whose WebView holds the pay page.
 * The tests inspect the loaded URL, drive the page's JavaScript alerts, or dismiss the dialog.
 * Payment results are read by reflection from the Cocos2dxGLSurfaceView event queue in order, so
 * each result is consumed once.
 */
package com.cybelix.game.client.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.*;

import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.server.PaymentCallbackServer;
import com.mimeren.dpaylib.common.Settings;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(ApacheHttpFromJarRunner.class)
public class DiandianPaySDKTest {
    /**
     * The order string is split at the colon: o1 becomes coo_id and s1 becomes sign in the pay
     * URL.
     */
    private final BuyInfo mBuyInfo = new BuyInfo("o1:s1", "p1", "金币 x", 19.99, 1, 7);
    /**
     * Index of the next unread result event. It starts after the events queued during setup, so
     * those are never read as results.
     */
    private int mResults;

    @Before
    public void launch() throws Exception {
        Robolectric.buildActivity(GameActivityBase.class).setup();
        PayOrderManager.configPaymentSetup();
        mResults = events().size();
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 300 polls, each a 50 ms sleep plus a 5 ms advance of the main looper, about 15 s
        // in all. The final check makes a timeout fail the test.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        assertTrue(done.call());
    }

    /** Pays as the native side does; returns the pay page. */
    private WebView pay(int provider) throws Exception {
        // Remembered so the wait can tell a newly shown dialog from one left by an earlier pay
        // call.
        Dialog before = ShadowDialog.getLatestDialog();
        PaymentJavaExports.payByProvider(provider, mBuyInfo);
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return (WebView) ShadowDialog.getLatestDialog().findViewById(6);
    }

    private static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    private static List<?> events() throws Exception {
        // The game's queue of pending events, reached through its private mPendingEvents field.
        return (List<?>) field(Cocos2dxGLSurfaceView.getInstance(), "mPendingEvents");
    }

    /** "provider/result" of the next payment result queued for the game. */
    private String nextResult() throws Exception {
        waitFor(() -> events().size() > mResults);
        // The queued event's this$0 field holds the object whose captured val$provider and
        // val$result fields carry the payment outcome; for example, provider 1 failed reads "1/"
        // plus PayOrder_Result_Failed.
        Object event = field(events().get(mResults++), "this$0");
        return field(event, "val$provider") + "/" + field(event, "val$result");
    }

    @Test
    public void payByProviderOpensThePayPageWithTheOrder() throws Exception {
        // The goods name is URL-encoded as UTF-8 with the space as '+'. notify_url uses the port
        // that the callback server in the last test listens on, and the channel list is the one
        // for provider 1.
        assertEquals(Settings.SERVER_URL + "pay?dev_id=2001&app_id=3001&uid=1&goods_id=p1&goods_count=1"
                + "&goods_name=%E9%87%91%E5%B8%81+x&original_money=19.99&note=&coo_id=o1&notify_url="
                + "http%3A%2F%2F127.0.0.1%3A18080%2Fapi%2F1001%2Fdiandian%2Fconfirmorder.text"
                + "&order_end_url=&sign=s1&version=v1.1&channels=alipayweb%2Calipayweb-debitcard"
                + "%2Calipayweb-creditcard%2Ctenpay%2Cpay19-mobile%2Cpay19-game",
                shadowOf(pay(1)).getLastLoadedUrl());
    }

    @Test
    public void theProviderIdPicksTheChannelsAndNoNetworkOpensNoPage() throws Exception {
        // Provider ids 101 and 100 each narrow the channel list. Once the package below is
        // installed, 100 switches to a different channel.
        assertTrue(shadowOf(pay(101)).getLastLoadedUrl().endsWith("&channels=tenpay"));
        assertTrue(shadowOf(pay(100)).getLastLoadedUrl().endsWith("&channels=alipayweb"));
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.alipay.android.app";
        shadowOf(GameActivityBase.getInstance().getPackageManager()).installPackage(alipay);
        assertTrue(shadowOf(pay(100)).getLastLoadedUrl().endsWith("&channels=alipay"));

        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing both network types leaves no connection, so payment must stop before any page
        // opens.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        Dialog page = ShadowDialog.getLatestDialog();
        PaymentJavaExports.payByProvider(1, mBuyInfo);
        waitFor(() -> "现在没有连接到互联网，不能购买商品。。".equals(ShadowToast.getTextOfLatestToast()));
        // No new dialog appears, and a Failed result is still queued for provider 1.
        assertSame(page, ShadowDialog.getLatestDialog());
        assertEquals("1/" + PayOrderManager.PayOrder_Result_Failed, nextResult());
    }

    @Test
    public void pageAlertsCloseThePageOrReportTheOrderState() throws Exception {
        WebView page = pay(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // An unknown dpay command is not handled: the alert returns false and the page stays open.
        assertFalse(chrome.onJsAlert(page, "u", "dpay://android/nosuch/x", null));
        assertTrue(dialog.isShowing());
        // onPageReturn closes the page and reports the order as failed.
        assertTrue(chrome.onJsAlert(page, "u", "dpay://android/onPageReturn/{error_code:0,error_desc:no}", null));
        assertFalse(dialog.isShowing());
        assertEquals("1/" + PayOrderManager.PayOrder_Result_Failed, nextResult());

        page = pay(1);
        dialog = ShadowDialog.getLatestDialog();
        // The dismiss command, spelled as the page sends it, closes the page; no result is checked
        // for it.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, "u", "dpay://android/dissmiss/", null));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void dismissingThePageChecksTheOrderWithThePaymentServer() throws Exception {
        // Uses the same port as the notify_url in the pay URL.
        try (PaymentCallbackServer server = new PaymentCallbackServer(18080)) {
            for (int status = 0; status < 3; status++) { // unpaid, paid, paying (asked three times)
                // Sets the status the server reports for the order through its private mPayStatus
                // field.
                ReflectionHelpers.setField(server, "mPayStatus", status);
                pay(1);
                ShadowDialog.getLatestDialog().dismiss();
                // Only the paid status gives PendingOK; unpaid and still-paying both end as
                // Cancelled.
                assertEquals("1/" + (status == 1 ? PayOrderManager.PayOrder_Result_PendingOK
                        : PayOrderManager.PayOrder_Result_Cancelled), nextResult());
            }
            assertEquals("sid=o1&client=android", server.checkRequests.get(0));
            // One check for unpaid, one for paid and three for paying gives five requests.
            assertEquals(5, server.checkRequests.size());
        }
    }
}
