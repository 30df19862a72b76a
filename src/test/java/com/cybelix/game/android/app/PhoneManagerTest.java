/*
 * Checks PhoneManager's device queries against values planted in Robolectric shadows: the
 * telephony device id, the secure Android ID, the default locale, the display size, StatFs block
 * counts and the active network. Before each test, reflection clears the AppConfig and
 * CommonSettings singletons and AppConfig is set up again with the test application, so values
 * saved by one test don't reach the next. Further tests cover fallbacks when the device offers no
 * id or no network, vibration gated by a config flag and opening a URL with a view intent.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhoneManagerTest {

    /**
     * Assigned in freshConfig before every test.
     */
    private Application mApp;

    /** As in a new process: config store and settings of this test's application. */
    @Before
    public void freshConfig() {
        mApp = RuntimeEnvironment.getApplication();
        // Both singletons are cleared before AppConfig.init runs, so init creates a new AppConfig
        // and CommonSettings is rebuilt the next time it is used.
        ReflectionHelpers.setStaticField(AppConfig.class, "sInstance", null);
        ReflectionHelpers.setStaticField(CommonSettings.class, "sInstance", null);
        AppConfig.init(mApp);
    }

    private void setNetwork(int type, String typeName, String subtypeName) {
        // newInstance sets state CONNECTED, the given type, subtype 0, available and connected.
        // The type and subtype names aren't parameters, so they are written into the private
        // fields.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        connectivity().setActiveNetworkInfo(info);
    }

    private ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    public void deviceInfoIsComputedFromTheDevice() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setDeviceId("358240051111110");
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        Locale.setDefault(Locale.CHINA);
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setWidth(720);
        display.setHeight(1280);
        // The shadow registers 100 total, 20 free and 10 available blocks for the data dir, so the
        // expected sizes below are 10 and 100 times BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE");

        assertEquals("358240051111110", PhoneManager.getDeviceId());
        assertEquals("zh_CN", PhoneManager.getLanguage());
        // The resolution string is width, an asterisk, then height: 720*1280.
        assertEquals("720*1280", PhoneManager.getResolution());
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, PhoneManager.getAvailableInternalMemorySize());
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, PhoneManager.getTotalInternalMemorySize());
        // The planted ANDROID_ID "abc" isn't returned as is; the Android ID and the push token
        // each come back as a different 32-character hex string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PhoneManager.getAndroidId());
        assertEquals("e5a3d00ab4ddb25258fc9633a76dd16d", PhoneManager.getPushDeviceToken());
        // On a mobile network the subtype name LTE is reported, while the WIFI case below reports
        // the type name.
        assertEquals("LTE", PhoneManager.getNetworkTypeName());
    }

    @Test
    public void identifiersAndNetworkFallBack() {
        // With no telephony id or Android ID planted, the device id falls back to the client GUID,
        // the phone number to "0" and the push token equals the Android ID.
        String guid = PhoneManager.getClientGUID();
        assertFalse(guid.isEmpty());
        assertEquals("0", PhoneManager.getPhoneNumber());
        assertEquals(guid, PhoneManager.getDeviceId());
        assertEquals(PhoneManager.getAndroidId(), PhoneManager.getPushDeviceToken());
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        // Once ANDROID_ID is set, the device id returns it in place of the GUID.
        assertEquals("abc", PhoneManager.getDeviceId());
        AppConfig.getInstance().setValue("app_channel_id_key", "2002");
        // The channel id is read from the config key app_channel_id_key.
        assertEquals("2002", PhoneManager.getChannelId());

        setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI", "");
        assertEquals("WIFI", PhoneManager.getNetworkTypeName());
        connectivity().setActiveNetworkInfo(null);
        // With no active network, the name falls back to "none".
        assertEquals("none", PhoneManager.getNetworkTypeName());
    }

    @Test
    public void vibratesOnlyWhenDeviceShakeIsOn() {
        ShadowVibrator vibrator = shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE));
        // KEY_ENABLE_VIRBRATE gates vibrate(): when it is false no vibration starts, and when it
        // is true one does.
        AppConfig.getInstance().setValue(AppConfig.KEY_ENABLE_VIRBRATE, false);
        PhoneManager.vibrate();
        assertFalse(vibrator.isVibrating());
        AppConfig.getInstance().setValue(AppConfig.KEY_ENABLE_VIRBRATE, true);
        PhoneManager.vibrate();
        assertTrue(vibrator.isVibrating());
    }

    @Test
    public void openUrlOpensAPageInTheBrowser() {
        PhoneManager.openUrl("http://127.0.0.1/news.html");
        // The URL is started as ACTION_VIEW from the application, so it is read from the
        // application's shadow.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/news.html", intent.getDataString());
    }
}
