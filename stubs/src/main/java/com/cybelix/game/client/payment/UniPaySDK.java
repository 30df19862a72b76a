// Stand-in for the UniPay carrier billing wrapper (no UniPay SDK is in the code): answers every order as unpaid.
package com.cybelix.game.client.payment;

import android.app.Activity;

import com.cybelix.game.android.utils.Log;

public class UniPaySDK {
    private static final String TAG = UniPaySDK.class.getSimpleName();

    public static void onSDKPayment(Activity activity, int provider, BuyInfo buyInfo) {
        Log.d(TAG, "order %s: unpaid, no UniPay SDK here", buyInfo.getOrderId());
        PaymentNativeExports.onPayFinishedSafe(provider, PayOrderManager.PayOrder_Result_Failed);
    }

    /** No SDK adds to the extend string, so there is none. */
    public static String getExtendStr() {
        return null;
    }
}
