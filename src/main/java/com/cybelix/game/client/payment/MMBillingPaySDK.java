/*
 * Runs a purchase through the mm.purchasesdk Purchase object, held by one shared instance.
 * payOrder splits the product id into app id, app key and pay code. The first call initializes
 * Purchase behind a progress dialog, and onInitFinish then places the order on the UI thread;
 * later calls place the order at once. onBillingFinish maps the SDK result code to a
 * PaymentNativeExports result and bundles the receipt on success. The remaining callbacks mostly
 * log.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MMBillingPaySDK implements OnPurchaseListener {
	private static final String TAG = MMBillingPaySDK.class.getSimpleName();
	private Purchase mPurchase;
	private Activity mActivity;
	private BuyInfo buyItem;
	private ProgressDialog mProgressDialog;
	/**
	 * Created lazily on first use. buyItem, mActivity and the parsed codes are overwritten by each
	 * payOrder, so a second payOrder before the first completes replaces the item that
	 * onBillingFinish reads.
	 */
	private static MMBillingPaySDK iapPayment;
	private String APPID = null;
	private String APPKEY = null;
	private String APPCODE = null;

	public static void onSDKPayment(Activity activity, int payment, BuyInfo buyInfo) {
		getInstance().payOrder(activity, buyInfo);
	}

	public static MMBillingPaySDK getInstance() {
		if (iapPayment == null) {
			iapPayment = new MMBillingPaySDK();
		}
		return iapPayment;
	}

	public void payOrder(Activity context, BuyInfo item) {
		mActivity = context;
		buyItem = item;
		String productId = buyItem.getProductId();
		// The product id must hold at least three parts; with fewer, this throws
		// ArrayIndexOutOfBoundsException before any dialog appears.
		String[] productsInfo = PayOrderManager.PRODUCT_ID_SPLITTER.split(productId);// appId, appKey, pay code
		APPID = productsInfo[0];
		APPKEY = productsInfo[1];
		APPCODE = productsInfo[2];
		// Purchase is set up once: setAppInfo runs only on the first call, and later calls reuse
		// it, so only the pay code and count change per order.
		if (mPurchase == null) {
			showProgressDialog();
			mPurchase = Purchase.getInstance();
			try {
				mPurchase.setAppInfo(APPID, APPKEY);
				// init reports through onInitFinish, which dismisses the dialog and orders the
				// stored buyItem. If init throws, the exception is printed and the dialog stays
				// open.
				mPurchase.init(mActivity, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			order(buyItem);
		}
	}

	public void order(BuyInfo item) {

		try {
			Log.d("pay order", "pay order is :" + APPCODE);
			String id = item.getOrderId();
			// Order ids longer than 16 characters are cut to their first 16; a 20-character id
			// keeps characters 0 to 15. onBillingFinish still puts the full id into its bundle.
			if (id.length() > 16) {
				id = id.substring(0, 16);
			}
			mPurchase.order(mActivity, APPCODE, item.getCount(), id, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void query(BuyInfo orderId) {
		try {
			mPurchase.query(mActivity, APPCODE, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearCache() {
		try {
			mPurchase.clearCache(mActivity);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(mActivity.getText(R.string.processing));
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void onAfterApply() {
		Log.i(TAG, "onAfterApply");
	}

	public void onAfterDownload() {
		Log.i(TAG, "onAfterDownload");
	}

	public void onBeforeApply() {
		Log.i(TAG, "onBeforeApply");
	}

	public void onBeforeDownload() {
		Log.i(TAG, "onBeforeDownload");
	}

	/**
	 * Ordering goes ahead whatever code is reported; the reason text is only logged.
	 */
	public void onInitFinish(int code) {
		Log.d(TAG, "Init finish, status code = " + code);
		Log.d(TAG, "初始化结果：" + Purchase.getReason(code));
		Runnable runnable = new Runnable() {
			public void run() {
				dismissProgressDialog();
				order(buyItem);
			}
		};
		UIThread.run(runnable);
	}

	public void onBillingFinish(int code, HashMap info) {
		Log.d(TAG, "billing finish, status code = " + code);
		// Codes 102 and 104 count as success: the bundle pairs the game's untruncated order id
		// with the SDK's OrderId as receipt. Code 401 is reported as cancelled, and every other
		// code as failed.
		if (code == 102 || code == 104) {
			printResult(info);
			Bundle params = new Bundle();
			params.putString("order_id", buyItem.getOrderId());
			params.putString("receipt", (String) info.get("OrderId"));
			params.putString("pay_channelId", "mmarket");
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_PendingOK, params);
		} else if (code == 401) {
			Log.d(TAG, "订购结果：" + Purchase.getReason(code));
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_Cancelled);
		} else {
			Log.d(TAG, "订购结果：" + Purchase.getReason(code));
			PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_MMBilling, PayOrderManager.PayOrder_Result_Failed);
		}
	}

	public void onQueryFinish(int code, HashMap info) {
		Log.d(TAG, "license finish, status code = " + code);
		String result = "查询成功,该商品已购买";

		// Only code 101 is treated as a found purchase, with non-blank LeftDay, OrderId and
		// Paycode appended. The result is only logged, and the progress dialog is dismissed.
		if (code == 101) {
			String temp = (String) info.get("LeftDay");
			if (temp != null) {
				if (temp.trim().length() != 0) {
					result += ",剩余时间 ： " + temp;
				}
			}
			temp = (String) info.get("OrderId");
			if (temp != null) {
				if (temp.trim().length() != 0) {
					result += ",OrderID ： " + temp;
				}
			}
			temp = (String) info.get("Paycode");
			if (temp != null) {
				if (temp.trim().length() != 0) {
					result += ",Paycode:" + temp;
				}
			}
		} else {
			result = "查询结果：" + Purchase.getReason(code);
		}

		Log.d(TAG, result);
		dismissProgressDialog();
	}

	/**
	 * Accepts null info; missing or blank fields, TradeID included, are left out of the logged
	 * line.
	 */
	private void printResult(HashMap info) {
		String result = "订购结果：订购成功";
		if (info != null) {
			String temp = (String) info.get("LeftDay");

			if (temp != null) {
				if (temp.trim().length() != 0) {
					result += ",剩余时间 ： " + temp;
				}
			}
			temp = (String) info.get("OrderId");

			if (temp != null) {
				if (temp.trim().length() != 0) {
					result += ",OrderID ： " + temp;
				}
			}
			temp = (String) info.get("Paycode");

			if (temp != null) {
				if (temp.trim().length() != 0) {
					result += ",Paycode:" + temp;
				}
			}
			temp = (String) info.get("TradeID");

			if (temp != null) {
				if (temp.trim().length() != 0) {
					result += ",tradeID:" + temp;
				}
			}
		}

		Log.d(TAG, result);
	}

	public void onUnsubscribeFinish(int code) {
		String result = "退订结果：" + Purchase.getReason(code);
		System.out.println(result);
	}

}
