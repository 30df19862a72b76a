/*
 * Verifies CommonSettings values read from the bundled properties in two ways. First it checks the
 * shared singleton, reset so that it reloads. Then it edits a fresh instance's mProperties to show
 * the built-in default for a missing key and 0 for a port that isn't a number.
 */
package com.cybelix.game.android.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommonSettingsTest {

    @Test
    public void settingsComeFromCommonAndGamePropertiesElseDefaults() {
        // Clearing the cached singleton forces getSharedInstance() to build a new one, so
        // properties altered by an earlier test can't leak in.
        ReflectionHelpers.setStaticField(CommonSettings.class, "sInstance", null);
        CommonSettings settings = CommonSettings.getSharedInstance();
        assertEquals("http://127.0.0.1:18080/", settings.getPaymentCallBackServer());
        assertEquals(14400000, settings.getPushCheckingInterval());
        assertEquals("1001", settings.getGameId());
        assertEquals(9001, settings.getGameServerPort());
        // The download URI joins the callback server, the game id 1001, the platform android and
        // the version argument "5".
        assertEquals("http://127.0.0.1:18080/download/1001/res?p=android&v=5",
                settings.getResourceDownloadUri("5").toString());

        settings = new CommonSettings();
        settings.mProperties.remove("payment_sms_provider");
        // "none" can't be parsed as a number, so the expected port 0 is the fallback for an
        // unparsable value.
        settings.mProperties.setProperty("game.port", "none");
        assertEquals("6|7|16", settings.getPaymentSMSProviders());
        assertEquals(0, settings.getGameServerPort());
    }
}
