/*
 * Robolectric tests of the payment layer. PayOrderManager.configPaymentSetup builds the provider
 * registry from CommonSettings properties. The tests then check SIM-based provider filtering, the
 * provider picker dialog, the MMBillingPaySDK flow using a recording Purchase, the CTEStorePaySDK
 * activity round trip, SMS security verification, and the extend string. set records each
 * setting's first value before changing the live properties. restore writes those values back,
 * rebuilds the registry and clears the Purchase and MMBillingPaySDK statics, so later tests start
 * from defaults.
 */
package com.cybelix.game.client.payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.GameActivityBase;
import com.estore.ui.CTEStoreSDKActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Holds the value each changed key had before the test, filled by set.
     */
    private final Properties mSaved = new Properties();

    @After
    public void restore() throws Exception {
        settings().putAll(mSaved);
        // Rebuilds the registry after the settings are restored, so a changed provider list does
        // not leak into the next test.
        PayOrderManager.configPaymentSetup();
        ReflectionHelpers.setStaticField(Purchase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MMBillingPaySDK.class, "iapPayment", null);
    }

    @Test
    public void registryRegistersListedClassesStopsAtOneThatCannotLoadAndRebuilds() throws Exception {
        PayOrderManager.configPaymentSetup();
        SparseArray<Class<?>> registered = registered();
        // Eleven entries: 6, 7 and 16, plus the eight Diandian ids checked below.
        assertEquals(11, registered.size());
        assertSame(MMBillingPaySDK.class, registered.get(6));
        assertSame(CTEStorePaySDK.class, registered.get(7));
        assertSame(UniPaySDK.class, registered.get(16));
        for (int id : new int[] { 1, 100, 101, 102, 103, 104, 105, 106 }) {
            assertSame(DiandianPaySDK.class, registered.get(id));
        }

        // 13 and 93 name classes absent from the tree: the entries after them stay out.
        set("payment_sms_provider", "16|13|7");
        set("payment_third_provider", "93|1");
        PayOrderManager.configPaymentSetup();
        registered = registered();
        // In "16|13|7", 16 registers, 13 fails and 7 is never reached. In "93|1", 93 fails first,
        // so 1 stays out, leaving one entry.
        assertEquals(1, registered.size());
        assertSame(UniPaySDK.class, registered.get(16));
    }

    @Test
    public void supportedProvidersKeepCarrierIdsForThatCarriersSim() throws Exception {
        set("payment_sms_provider", "6|7|12|16");
        // Pairs of SIM operator code and the SMS providers kept for it. 12 appears for every
        // operator, and 1 from the third-party list is expected last each time.
        String[][] cases = { { "46000", "6,12" }, { "46003", "7,12" }, { "46001", "12,16" }, { "", "12" } };
        for (String[] c : cases) {
            shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(c[0]);
            int[] supported = PaymentJavaExports.getDeviceSupportedProviders();
            StringBuilder ids = new StringBuilder();
            for (int id : supported) {
                ids.append(ids.length() > 0 ? "," : "").append(id);
            }
            // The operator code is the failure message, so a failing case names itself.
            assertEquals(c[0], c[1] + ",1", ids.toString());
        }
    }

    @Test
    public void providerSelectionListsNamesAndPaysWithThePick() throws Exception {
        GameActivityBase activity = launch();
        PaymentJavaExports.selectProvider(new int[] { 6, 7 },
                new BuyInfo("20240610:10000", "KEY|APPID|CODE7", "Gold", 1.5, 3, 42));
        // The picker is shown through the main looper, so it exists only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertArrayEquals(new CharSequence[] { "MMBilling", "CTEStore" }, shadow.getItems());

        int queued = pendingEvents().size();
        // Picking index 1 chooses provider 7. One event carrying provider 7 is queued at once,
        // before any looper time passes.
        shadow.clickOnItem(1);
        assertEquals(queued + 1, pendingEvents().size());
        assertEquals(7, captured(lastEvent(), "provider"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Provider 7 is started for a result whose request code is the provider id.
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void mmBillingInitialisesOnceAndReportsFailedOrCancelled() throws Exception {
        launch();
        RecordingPurchase purchase = new RecordingPurchase();
        // The fake replaces the Purchase singleton, and clearing iapPayment forces MMBillingPaySDK
        // to set up again on the next pay.
        ReflectionHelpers.setStaticField(Purchase.class, "sInstance", purchase);
        ReflectionHelpers.setStaticField(MMBillingPaySDK.class, "iapPayment", null);
        BuyInfo buyInfo = new BuyInfo("123456789012345678:10086", "300001|APPKEY|PAYCODE6", "Gold", 2, 1, 42);
        int queued = pendingEvents().size();

        PaymentJavaExports.payByProvider(6, buyInfo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The pay info splits at '|' into app id, app key and pay code. The trade id is the first
        // 16 characters of the order part before the colon. Calls run in the order setAppInfo,
        // init, order.
        assertEquals("300001/APPKEY init PAYCODE6x1 1234567890123456 ", purchase.mCalls.toString());
        assertEquals(1, queuedResult(queued));

        purchase.mAnswer = 401;
        PaymentJavaExports.payByProvider(6, buyInfo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The second pay makes only an order call, so setup runs once per iapPayment. The fake
        // answers 401 directly, which queues result 2.
        assertEquals("300001/APPKEY init PAYCODE6x1 1234567890123456 PAYCODE6x1 1234567890123456 ",
                purchase.mCalls.toString());
        assertEquals(2, queuedResult(queued + 1));
        assertEquals(6, captured(lastEvent(), "provider"));
    }

    @Test
    public void ctestoreStartsTheSdkAndMapsItsResultThroughTheActivity() throws Exception {
        GameActivityBase activity = launch();
        PaymentJavaExports.payByProvider(7, new BuyInfo("20240610:10000", "KEY|APPID|CODE7", "Gold", 1.5, 3, 42));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(CTEStoreSDKActivity.class.getName(), started.intent.getComponent().getClassName());
        // Price 1.5 times count 3 gives 4.5, sent with two decimals. requestId is the order part
        // before the colon, and appcode is the third '|' field.
        assertEquals("4.50", started.intent.getStringExtra("price"));
        assertEquals("20240610", started.intent.getStringExtra("requestId"));
        assertEquals("CODE7", started.intent.getStringExtra("appcode"));

        int queued = pendingEvents().size();
        CTEStoreSDKActivity sdk = Robolectric.buildActivity(CTEStoreSDKActivity.class, started.intent).setup().get();
        // The real SDK activity runs, and its result is fed back to the game activity under the
        // original intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, queuedResult(queued));

        // Values of the resultCode extra, sent with activity result code 0, and the payment result
        // each must queue.
        int[][] cases = { { 0, PayOrderManager.PayOrder_Result_PendingOK }, { 3, 2 }, { 5, 1 } };
        for (int[] c : cases) {
            shadowOf(activity).receiveResult(started.intent, 0, new Intent().putExtra("resultCode", c[0]));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(c[1], queuedResult(++queued));
        }
    }

    @Test
    public void resultRunsSecurityVerificationThenQueuesOnTheGlThread() throws Exception {
        SmsManager sms = SmsManager.getDefault();
        BuyInfo buyInfo = new BuyInfo("555:x:10000", "p", "Gold", 1, 1, 42);
        // Marks provider 7 for SMS verification using this order.
        PayOrderManager.pendingSecurityVerify(7, buyInfo);
        int queued = pendingEvents().size();
        PaymentNativeExports.onPayFinishedSafe(6, PayOrderManager.PayOrder_Result_PendingOK);
        PaymentNativeExports.onPayFinishedSafe(7, PayOrderManager.PayOrder_Result_PendingOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        // Nothing is queued within 99 ms; at 100 ms both results appear in call order, which makes
        // 7 the last.
        assertEquals(queued, pendingEvents().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(queued + 2, pendingEvents().size());
        assertEquals(7, captured(lastEvent(), "provider"));
        // The SMS goes to the last colon field of the order, and its text includes the final
        // BuyInfo argument and the order's first field.
        assertEquals("10000", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        String text = shadowOf(sms).getLastSentTextMessageParams().getText();
        assertTrue(text, text.startsWith("P.S#1001#42#555:"));

        // Any result for the provider clears it: a later PendingOK sends nothing.
        shadowOf(sms).clearLastSentTextMessageParams();
        PayOrderManager.pendingSecurityVerify(7, buyInfo);
        // The OK result clears the pending verify, so the following PendingOK sends no SMS.
        PaymentNativeExports.onPayFinishedSafe(7, PayOrderManager.PayOrder_Result_OK);
        PaymentNativeExports.onPayFinishedSafe(7, PayOrderManager.PayOrder_Result_PendingOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(sms).getLastSentTextMessageParams());
    }

    @Test
    public void extendStringCarriesTheApiVersion() throws Exception {
        // The default version is 1; the provider id does not change the format.
        assertEquals("ver:1", PaymentJavaExports.getPaymentExtendStr(16));
        set("payment_api_version", "3");
        assertEquals("ver:3", PaymentJavaExports.getPaymentExtendStr(6));
    }

    /**
     * Records each SDK call as text so the order and arguments can be compared as one string.
     */
    static class RecordingPurchase extends Purchase {
        final StringBuilder mCalls = new StringBuilder();
        /**
         * 0 passes order through to the real SDK; any other value is sent to the listener as the
         * billing result.
         */
        int mAnswer;

        @Override
        public void setAppInfo(String appId, String appKey) {
            mCalls.append(appId).append('/').append(appKey).append(' ');
        }

        @Override
        public void init(Context context, OnPurchaseListener listener) {
            mCalls.append("init ");
            super.init(context, listener);
        }

        @Override
        public String order(Context context, String payCode, int count, String tradeId, OnPurchaseListener listener) {
            mCalls.append(payCode).append('x').append(count).append(' ').append(tradeId).append(' ');
            if (mAnswer == 0) {
                return super.order(context, payCode, count, tradeId, listener);
            }
            // Calls the listener synchronously with an empty result map and returns the trade id
            // in place of the SDK's.
            listener.onBillingFinish(mAnswer, new HashMap<String, String>());
            return tradeId;
        }
    }

    private static GameActivityBase launch() {
        // The registry is built before the activity launches.
        PayOrderManager.configPaymentSetup();
        return Robolectric.buildActivity(GameActivityBase.class).setup().get();
    }

    private Properties settings() {
        // The live Properties inside CommonSettings, reached by reflection; writes take effect
        // straight away.
        return ReflectionHelpers.getField(CommonSettings.getSharedInstance(), "mProperties");
    }

    private void set(String key, String value) throws Exception {
        // Only the first original value is kept, so setting a key twice still restores its value
        // from before the test.
        if (!mSaved.containsKey(key)) {
            mSaved.put(key, settings().getProperty(key));
        }
        settings().setProperty(key, value);
    }

    private static SparseArray<Class<?>> registered() {
        // The static registry maps each provider id to its pay class.
        return ReflectionHelpers.getStaticField(PaymentJavaExports.class, "mPaymentImpleListener");
    }

    private static List<Runnable> pendingEvents() {
        // A copy, so the returned list stays the same even if the game's queue changes later.
        return new ArrayList<Runnable>(ReflectionHelpers.<List<Runnable>>getField(
                Cocos2dxGLSurfaceView.getInstance(), "mPendingEvents"));
    }

    private static Runnable lastEvent() throws Exception {
        List<Runnable> events = pendingEvents();
        return events.get(events.size() - 1);
    }

    /** The result of the one callback queued since there were {@code before}. */
    private static int queuedResult(int before) throws Exception {
        // Exactly one new event must have been queued since the count was taken.
        assertEquals(before + 1, pendingEvents().size());
        return captured(lastEvent(), "result");
    }

    /** A value the queued native callback captured (javac's val$name, here or in this$0). */
    private static int captured(Object event, String name) throws Exception {
        // The value is looked for first among the event's own val$ fields, then through this$0 in
        // the enclosing object, recursively. If neither field exists, getDeclaredField throws
        // NoSuchFieldException, and getInt requires the field to be an int.
        for (Field field : event.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getName().equals("val$" + name)) {
                return field.getInt(event);
            }
        }
        Field outer = event.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        return captured(outer.get(event), name);
    }
}
