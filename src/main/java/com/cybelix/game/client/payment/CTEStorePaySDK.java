/*
 * Starts a purchase through the store SDK activity and reports the outcome back to the game. The
 * constructor splits the product id into key, app id and app code, takes the first part of the
 * order id, and at once launches the SDK activity, so building an instance is the whole action;
 * onSDKPayment only does that. The hosting Activity must pass the result to the static
 * onActivityResult. That method reads the SDK's resultCode extra and reports pending-ok, cancelled
 * or failed to PaymentNativeExports under the fixed request code.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.estore.ui.CTEStoreSDKActivity;
import com.cybelix.game.android.utils.Log;

import java.util.Locale;

public class CTEStorePaySDK {
  private static final boolean TESTFLAG = false;
  private static final String TAG = CTEStorePaySDK.class.getSimpleName();

  /*** 支付渠道的请求码，Android需要 */
  public static final int REQUEST_CODE_CTESTORE_PAY_ORDER = PayOrderManager.PayOrder_CTEStore;

  private String APPID = null;
  private String APPKEY = null;
  private String APPCODE = null;
  private String orderId = null;

  private final Activity context;
  private final BuyInfo buyItem;

  public CTEStorePaySDK(Activity context, BuyInfo buyItem) {
    this.buyItem = buyItem;
    this.context = context;

    String productId = buyItem.getProductId();
    // The split product id must yield at least three parts, in the order key, app id, app code;
    // fewer parts throw ArrayIndexOutOfBoundsException.
    String[] productsInfo = PayOrderManager.PRODUCT_ID_SPLITTER.split(productId);
    APPKEY = productsInfo[0];
    APPID = productsInfo[1];
    APPCODE = productsInfo[2];
    // Only the first part of the split order id is sent as the request id.
    String[] orderids = PayOrderManager.ORDER_ID_SPLITTER.split(buyItem.getOrderId());
    orderId = orderids[0];

    Log.d(TAG, "CTEStore test key: %s", String.valueOf(TESTFLAG));
    Log.d(TAG, "CTEStore appid: %s", APPID);
    Log.d(TAG, "CTEStore appkey: %s", APPKEY);
    Log.d(TAG, "CTEStore appCode: %s", APPCODE);

    payOrder();
  }

  public static void onSDKPayment(Activity context, int provider, BuyInfo buyItem) {
    new CTEStorePaySDK(context, buyItem);
  }

  /**
   * Scans from the last character to the first and stops at the first non-digit, so "123" gives
   * true and "12a" gives false. An empty string gives true because the loop never runs.
   */
  public static boolean isNumeric(String str){
    int i = str.length();
        
    while (--i >= 0){   
      if (!Character.isDigit(str.charAt(i))){
        return false;
      }
    }
    return true;   
  } 

  private void payOrder() {
    Intent intent = new Intent();
    intent.setClass(context, CTEStoreSDKActivity.class);
        
    Bundle extras = new Bundle();
    extras.putString("appcode", APPCODE);
    extras.putBoolean("ScreenHorizontal", false);
    extras.putString("channelId", "123");
    extras.putString("chargeName", buyItem.getProductName());
    extras.putInt("priceType", 0);

    // For example, a price of 0.5 with a count of 3 gives 1.5, which is formatted as "1.50".
    // Locale.US keeps a dot as the decimal separator in every device locale.
    double totalPrice = buyItem.getProductPrice() * buyItem.getCount();
    String priceStr = String.format(Locale.US, "%.2f", totalPrice);
    extras.putString("price", priceStr);
    // Sets out the expected request id: at most 16 characters, all digits. The check runs only
    // when assertions are enabled.
    assert (orderId.length() <= 16 && isNumeric(orderId));
    extras.putString("requestId", orderId);
    intent.putExtras(extras);

    // The result comes back to the Activity's onActivityResult under this request code, and the
    // Activity must pass it on to the static method below.
    context.startActivityForResult(intent, REQUEST_CODE_CTESTORE_PAY_ORDER );
  }

  // 支付活动的回调方法
  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    Bundle extras = data.getExtras();
    int extResult = extras.getInt("resultCode");
    // 0 reports a pending success rather than a final one, 3 reports a cancellation, and any other
    // value is logged and reported as a failure.
    if(extResult == 0){
      PaymentNativeExports.onPayFinishedSafe(REQUEST_CODE_CTESTORE_PAY_ORDER, PayOrderManager.PayOrder_Result_PendingOK);
    }else if(3 == (extResult)){
      PaymentNativeExports.onPayFinishedSafe(REQUEST_CODE_CTESTORE_PAY_ORDER, PayOrderManager.PayOrder_Result_Cancelled);
    }else{
      Log.e("pay-failue", "CTEStore pay failed!!!");
      PaymentNativeExports.onPayFinishedSafe(REQUEST_CODE_CTESTORE_PAY_ORDER, PayOrderManager.PayOrder_Result_Failed);
    }
  }
}
