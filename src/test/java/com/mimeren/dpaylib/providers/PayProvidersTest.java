package com.mimeren.dpaylib.providers;

import static com.cybelix.game.client.payment.DiandianPaySDKTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.cybelix.game.android.LocalHttpServer;
import com.mimeren.dpaylib.ali.MobileSecurePayer;
import com.mimeren.dpaylib.common.ChildBrowser;
import com.mimeren.dpaylib.common.Settings;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PayProvidersTest {
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The WebView of the most recently shown ChildBrowser; alert(false, ...) reuses it.
     */
    private WebView mPage;

    /** Alerts as the pay page's script does (from a new page if asked). */
    private void alert(boolean newPage, String message) {
        if (newPage) {
            new ChildBrowser(mActivity, null, null).showWebPage("about:blank");
            mPage = (WebView) ShadowDialog.getLatestDialog().findViewById(6);
        }
        // The alert is delivered with a null JsResult, and the looper is idled so the work it
        // posts runs before the caller asserts.
        shadowOf(mPage).getWebChromeClient().onJsAlert(mPage, "u", message, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(mPage).getLastLoadedUrl();
    }

    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 9;
        shadowOf(mActivity.getPackageManager()).installPackage(info);
    }

    @Test
    public void alipayPaysThroughTheAlipayAppOnly() throws Exception {
        String pay = "dpay://android/alipay/order";
        // With no Alipay app installed, the alert changes nothing and the page stays at
        // about:blank.
        alert(true, pay);
        assertEquals("about:blank", loaded());

        install("com.alipay.android.app");
        // With the app present, the payer's default result carries code 6001. The page loads
        // alipay/fail with that code and the URL-encoded reason, and a dialog shows the reason
        // after its prefix.
        alert(false, pay);
        String reason = "用户中途取消支付操作";
        assertEquals(Settings.SERVER_URL + "alipay/fail?code=6001&msg=" + URLEncoder.encode(reason, "utf-8"), loaded());
        assertEquals("支付失败。" + reason, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The payer's static result is swapped for a 9000 result signed only with "x", and
        // restored right after the alert so later tests see the original. The bad sign gives the
        // tampering message, and the new page is not navigated.
        String unpaid = ReflectionHelpers.getStaticField(MobileSecurePayer.class, "sResult");
        ReflectionHelpers.setStaticField(MobileSecurePayer.class, "sResult",
                "resultStatus={9000};memo={};result={success=\"true\"&sign=\"x\"}");
        alert(true, pay);
        ReflectionHelpers.setStaticField(MobileSecurePayer.class, "sResult", unpaid);
        assertEquals("您的订单信息已被非法篡改。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("about:blank", loaded());
    }

    @Test
    public void tenpayFetchesTheTokenThenPaysOnTheWapPageOrThroughTheApp() throws Exception {
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            String token = "t".repeat(32);
            server.answer("/token", 200, "<root><token_id>" + token + "</token_id></root>");
            String pay = "dpay://android/tenpay/" + URLEncoder.encode(server.url("/token?bargainor_id=b1&sp=2"), "utf-8");
            alert(true, pay);
            // Without the Tenpay app, the fetched 32-character token leads to the WAP pay gate.
            waitFor(() -> loaded().endsWith("wappay_gate.cgi?token_id=" + token));
            assertEquals("bargainor_id=b1&sp=2", server.requests.get(0).query);

            install("com.tenpay.android.service");
            alert(false, pay);
            // With the Tenpay app installed, the flow ends on tenpay/fail with result -1.
            waitFor(() -> loaded().equals(Settings.SERVER_URL + "tenpay/fail?result=-1"));

            // A token of the wrong length gives token_get_failed instead.
            server.answer("/token", 200, "<root><token_id>short</token_id></root>");
            alert(false, pay);
            waitFor(() -> loaded().equals(Settings.SERVER_URL + "tenpay/fail?result=token_get_failed"));
        }
    }
}
