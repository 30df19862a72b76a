/*
 * Tests Dpay.checkOrder against a local HTTP server standing in for the pay service. Without an
 * app key the call throws. With the key it posts a signed request and accepts a paid state that
 * carries a matching sign. It throws when a signed field was changed, and returns an error reply's
 * description as is.
 */
package com.mimeren.dpaylib;

import static org.junit.Assert.*;

import android.app.Activity;

import com.cybelix.game.android.LocalHttpServer;
import com.cybelix.game.client.payment.ApacheHttpFromJarRunner;
import com.cybelix.game.client.payment.DiandianPaySDK;
import com.mimeren.dpaylib.common.Settings;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(ApacheHttpFromJarRunner.class)
public class DpayTest {

    @Test
    public void checkOrderPostsASignedRequestAndTakesOnlyASignedState() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Dpay dpay = new Dpay("2001", "3001", activity, new DiandianPaySDK(activity));
        try (LocalHttpServer server = new LocalHttpServer(0)) {
            // SERVER_URL is static, so this points every Dpay request in the process at the local
            // server; the orderstate path is appended to it.
            Settings.SERVER_URL = server.url("/dpay/");
            assertThrows(NullPointerException.class, () -> dpay.checkOrder("o1"));
            dpay.setAppKey("key");
            // sign: md5 of the sorted url-encoded fields, then the key
            String state = "{error_code:1,error_desc:ok,coo_id:o1,sid:9,uid:1,goods_id:p1,goods_name:'金币 x',"
                    + "goods_count:2,note:'',end_url:'',original_money:19.99,order_money:19.99,left_money:0,pay_status:1,"
                    + "create_time:'2024-01-02 03:04:05',fail_msg:'',sign:54c6ab10c954a586f88ce2a4ba542a22}";
            server.answer("/dpay/orderstate", 200, state);
            OrderState paid = dpay.checkOrder("o1");
            assertEquals(OrderState.STATUS_SUCCESS, paid.getStatus());
            // original_money 19.99 comes back as 1999, in hundredths.
            assertEquals(1999, paid.getOrder().getOriginalMoney());
            String request = server.requests.get(0).bodyText(); // md5 of "act=1&app_id=3001&coo_id=o1&app_key=key"
            assertTrue(request, request.contains("sign=b95837d37b95a9bf279bc5f4e64c8d00")
                    && request.contains("version=v1.0") && request.contains("client=android"));

            // Only pay_status changes while the old sign stays, so the state no longer matches its
            // sign and checkOrder throws IOException.
            server.answer("/dpay/orderstate", 200, state.replace("pay_status:1", "pay_status:0"));
            assertThrows(IOException.class, () -> dpay.checkOrder("o1"));
            // A reply with error_code 0 has no sign field and is still returned, not thrown, with
            // its error_desc.
            server.answer("/dpay/orderstate", 200, "{error_code:0,error_desc:unknown}");
            assertEquals("unknown", dpay.checkOrder("o1").getErrDesc());
        }
    }
}
