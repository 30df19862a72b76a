/*
 * Runs a purchase through the Dpay library and reports the outcome through PaymentNativeExports.
 * onSDKPayment maps a payment code to a channel identifier kept in the static DPAY_CHANNEL.
 * payOrder then either shows a chooser dialog (auto mode) or goes straight to payOrderImple, which
 * checks connectivity on a worker thread, builds an Order and hands it to Dpay with one channel or
 * all six. Dpay calls back onPayFinished or onPayUIDismissed; the latter asks the server through
 * checkOrderPaid and loadResource. Results are reported through updateUserInfo on its own thread.
 */
package com.cybelix.game.client.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.widget.Toast;

import com.mimeren.dpaylib.Dpay;
import com.mimeren.dpaylib.Order;
import com.mimeren.dpaylib.OrderState;
import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class DiandianPaySDK implements Dpay.Callback {
	/**
	 * Fixed user id placed on each Order that createOrder builds.
	 */
	private static final String ACCOUNT_ID = "1";
	private Dpay mDpay = null;
	private final Activity mActivity;
	private static final String TAG = DiandianPaySDK.class.getSimpleName();

	/**
	 * Labels shown in the chooser dialog of payOrder; the click listener matches the tapped label
	 * against them to pick a channel.
	 */
	public static final String PAY_phoneCardPay = "手机充值卡";
	public static final String PAY_aliPay = "支付宝";
	public static final String PAY_otherPay = "其他（财付通、Q币卡，游戏卡）";
	private String[] mProvidersName;

	/**
	 * Channel identifiers passed to Dpay.order. DEFAULT_CHANNEL and DPAY_AUTO_MODE are never sent
	 * themselves: either one makes payOrderImple offer all six identifiers.
	 */
	public final static String DPAY_ALIPAY = "alipayauto";
	public final static String DPAY_CASHCARD = "alipayweb-debitcard";
	public final static String DPAY_CREDITCARD = "alipayweb-creditcard";
	public final static String DPAY_TENPAY = "tenpay";
	public final static String DPAY_PHCARDPAY = "pay19-mobile";
	public final static String DPAY_GCARDPAY = "pay19-game";
	public final static String DEFAULT_CHANNEL = "default_dpay_mode";
	public final static String DPAY_AUTO_MODE = "auto_dpay_mode";
	/**
	 * Static, so shared by every instance. It is set before payOrder, read again on the worker
	 * thread, and reset to auto mode once an order has been handed to Dpay.
	 */
	private static String DPAY_CHANNEL = DPAY_AUTO_MODE;

	public DiandianPaySDK(Activity activity) {
		mActivity = activity;
		// Dpay gets this object as its callback, so onPayFinished and onPayUIDismissed arrive on
		// this instance; onSDKPayment builds a new instance per payment.
		mDpay = new Dpay(CommonSettings.getSharedInstance().getDPayDevId(), CommonSettings.getSharedInstance().getDPayAppId(),
				mActivity, this);
	}

	/**
	 * Each listed payment code selects a channel and starts a fresh payment; an unlisted code does
	 * nothing. PayOrder_Diandian and PayOrder_Dpay_DefPay both choose DEFAULT_CHANNEL, which
	 * offers every channel. No case selects auto mode, so this path never shows the chooser
	 * dialog.
	 */
	public static void onSDKPayment(Activity activity, int payment, BuyInfo buyInfo) {
		switch (payment) {
		case PayOrderManager.PayOrder_Diandian:// default_dpay_mode
			setDpayChannel(DiandianPaySDK.DEFAULT_CHANNEL);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		case PayOrderManager.PayOrder_Dpay_AliPay:
			setDpayChannel(DiandianPaySDK.DPAY_ALIPAY);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		case PayOrderManager.PayOrder_Dpay_TenPay:
			setDpayChannel(DiandianPaySDK.DPAY_TENPAY);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		case PayOrderManager.PayOrder_Dpay_PhCard:
			setDpayChannel(DiandianPaySDK.DPAY_PHCARDPAY);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		case PayOrderManager.PayOrder_Dpay_GCard:
			setDpayChannel(DiandianPaySDK.DPAY_GCARDPAY);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		case PayOrderManager.PayOrder_Dpay_CreditCard:
			setDpayChannel(DiandianPaySDK.DPAY_CREDITCARD);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		case PayOrderManager.PayOrder_Dpay_CashCard:
			setDpayChannel(DiandianPaySDK.DPAY_CASHCARD);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		case PayOrderManager.PayOrder_Dpay_DefPay:
			setDpayChannel(DiandianPaySDK.DEFAULT_CHANNEL);
			new DiandianPaySDK(activity).payOrder(buyInfo);
			break;
		}
	}

	private Order createOrder(BuyInfo buyInfo) {

		// An optional signature follows the first colon: "A1:xyz" gives id "A1" and sign "xyz",
		// "A1" alone gives an empty sign, and the limit of 2 keeps any later colons inside the
		// sign.
		String[] orderInfo = buyInfo.getOrderId().split(":", 2);// orderId:sign
		String orderId = orderInfo[0];
		String sign = orderInfo.length > 1 ? orderInfo[1] : "";
		Order order = new Order();
		order.setId(orderId);
		order.setSign(sign);
		order.setUid(ACCOUNT_ID);
		order.setGoodsId(buyInfo.getProductId());
		order.setGoodsName(buyInfo.getProductName());
		order.setGoodsCount(buyInfo.getCount());
		order.setNote("");
		order.setOrderEndUrl("");
		// Money goes to Dpay in hundredths and is rounded rather than cast: price 0.29 and count 1
		// give 28.999999999999996, which Math.round turns into 29, where an int cast would give
		// 28.
		order.setOriginalMoney((int) Math.round(buyInfo.getProductPrice() * buyInfo.getCount() * 100.0));
		// The Dpay-specific notify app id wins; if it is null or empty, the general payment notify
		// app id is used in the notify URL instead.
		String appId = CommonSettings.getSharedInstance().getDPayNotifyAppId();
		if (TextUtils.isEmpty(appId)) {
			appId = CommonSettings.getSharedInstance().getPaymentNotifyAppId();
		}
		String notifyUrl = CommonSettings.getSharedInstance().getPaymentNotifyServer() + "/api/" + appId + "/diandian/confirmorder.text";
		order.setNotifyUrl(notifyUrl);
		return order;
	}

	/**
	 * Null or empty input maps to DEFAULT_CHANNEL and never to auto mode.
	 */
	public static void setDpayChannel(String channel) {
		if (TextUtils.isEmpty(channel)) {
			DPAY_CHANNEL = DEFAULT_CHANNEL;
		} else {
			DPAY_CHANNEL = channel;
		}
	}

	/**
	 * In auto mode the user picks a channel from a dialog, so this must then be called on the UI
	 * thread; with any other channel set, it goes straight to payOrderImple.
	 */
	public void payOrder(final BuyInfo buyInfo) {
		if (DPAY_CHANNEL.equals(DPAY_AUTO_MODE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("请选择支付方式");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			// Kept in a field so the click listener can turn the tapped index back into a label.
			// The third option sets DEFAULT_CHANNEL, which later offers all channels.
			mProvidersName = new String[] { PAY_aliPay, PAY_phoneCardPay, PAY_otherPay };
			builder.setItems(mProvidersName, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = mProvidersName[which];
					if (name.equals(PAY_aliPay)) {
						setDpayChannel(DPAY_ALIPAY);
					} else if (name.equals(PAY_phoneCardPay)) {
						setDpayChannel(DPAY_PHCARDPAY);
					} else if (name.equals(PAY_otherPay)) {
						setDpayChannel(DEFAULT_CHANNEL);
					}
					payOrderImple(buyInfo);
				}
			});
			// Cancel closes the dialog without calling payOrderImple.
			builder.setNegativeButton("取消", null);
			builder.show();
		} else {
			payOrderImple(buyInfo);
		}
	}

	/**
	 * Runs on a new thread so the connectivity check and Dpay.order stay off the UI thread. With
	 * no network it shows a toast and reports failure; any exception does the same.
	 */
	private void payOrderImple(final BuyInfo buyInfo) {
		new Thread(new Runnable() {
			public void run() {
				try {
					if (!isMobileNetworkAvailable(mActivity)) {
						showToast("现在没有连接到互联网，不能购买商品。。");
						updateUserInfo(false, false);
					} else {
						Order order = createOrder(buyInfo);
						if (order != null) {
							// DEFAULT_CHANNEL, or auto mode if reached without the chooser, offers
							// all six channels; any other value offers only that one.
							if (DPAY_CHANNEL.equals(DEFAULT_CHANNEL) || DPAY_CHANNEL.equals(DPAY_AUTO_MODE))
								mDpay.order(order, new String[] { DPAY_ALIPAY, DPAY_CASHCARD, DPAY_CREDITCARD, DPAY_TENPAY,
										DPAY_PHCARDPAY, DPAY_GCARDPAY });
							else
								mDpay.order(order, new String[] { DPAY_CHANNEL });
						} else {
							Log.e(TAG, "create order failed!");
						}
						// The reset runs only after a hand-off to Dpay, not in the catch below.
						setDpayChannel(DPAY_AUTO_MODE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("购买失败");
					updateUserInfo(false, false);
				}
			}
		}).start();
	}

	/**
	 * Dpay calls this when its payment screen closes, which alone does not show whether payment
	 * went through, so the server is asked on a worker thread. An unpaid result or a failed check
	 * is reported as cancelled, because tryCancelOrder is true.
	 */
	public void onPayUIDismissed(final Order order) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("sid", order.getId());

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					boolean success = checkOrderPaid(params);
					updateUserInfo(success, true);

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, e.getMessage());
					updateUserInfo(false, true);
				}
			}
		}).start();
	}

	// Polls the order state up to three times, retrying while the check fails or the payment is pending.
	private boolean checkOrderPaid(final Map<String, String> params) {
		boolean success = false;
		int times = 0;

		// Example: an attempt that throws, then status 2, then status 1 uses all three attempts
		// with two 2-second sleeps and returns true. A payment still at status 2 after the third
		// attempt returns false.
		while (times < 3) {
			OrderState orderState = null;
			try {
				orderState = new OrderState(loadResource("checkorder", params));
			} catch (Exception e) {
				e.printStackTrace();
				times++;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			// Only errCode 1 leads to reading the status. Any other errCode logs errDesc and
			// stops; status 0 and unknown statuses also stop at the break below with false.
			if (orderState.getErrCode() == 1) {
				switch (orderState.getStatus()) {
				case 0: // 未付款
					Log.d(TAG, "order failed: " + orderState.getFailMsg());
					break;
				case 1: // 付款成功
					StringBuilder builder = new StringBuilder();
					builder.append("付款成功！");
					if (orderState.getLeftMoney() != 0) {
						// Left money is in hundredths: 1234 formats as "12.34".
						builder.append("余额：").append(new DecimalFormat("0.00").format(orderState.getLeftMoney() / 100.0)).append("元。");
					}
					success = true;
					break;
				case 2: // 付款中
					Log.d(TAG, "付款中。。。");
					times++;
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				default:
					Log.d(TAG, "order failed: 错误！未知的支付状态！");
					break;
				}
			} else {
				Log.d(TAG, "order failed: " + orderState.getErrDesc());
			}
			// Every status except 2 reaches this break, so only an exception or status 2 leads to
			// another attempt.
			break;
		}

		return success;
	}

	/**
	 * Direct Dpay result: errCode 1 is reported as success and anything else as failure.
	 * tryCancelOrder is false, so this path never reports cancelled.
	 */
	public void onPayFinished(final OrderState orderState) {

		if (orderState.getErrCode() == 1) {
			updateUserInfo(true, false);
			return;
		}

		updateUserInfo(false, false);
		Log.d(TAG, orderState.getErrDesc());
	}

	/**
	 * POSTs the parameters plus client=android, form-encoded as UTF-8, to the callback server URL
	 * with name appended. The whole body is then parsed as one JSON object, with lines joined
	 * without separators. IO and JSON errors become RuntimeExceptions, which checkOrderPaid counts
	 * as a failed attempt.
	 */
	private JSONObject loadResource(String name, Map<String, String> param) {
		InputStream instream = null;
		AndroidHttpClient httpclient = AndroidHttpClient.newInstance("android");
		try {
			HttpPost httpPost = new HttpPost(CommonSettings.getSharedInstance().getPaymentCallBackServer() + name);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			if (param != null) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
			nvps.add(new BasicNameValuePair("client", "android"));
			HttpEntity httpEntity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
			httpPost.setEntity(httpEntity);
			HttpResponse response = httpclient.execute(httpPost);
			HttpEntity entity = response.getEntity();
			instream = entity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
			StringBuilder sb = new StringBuilder("");
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return new JSONObject(sb.toString());

		} catch (IOException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (JSONException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// Stream and client are closed on every path, and close errors are ignored so they
			// cannot replace the returned result or the exception already thrown.
			if (instream != null) {
				try {
					instream.close();
				} catch (Exception e) {
				}
			}
			try {
				httpclient.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reports on its own thread. tryCancelOrder without success gives Cancelled; otherwise success
	 * gives PendingOK and failure gives Failed. The result is always filed under
	 * PayOrder_Diandian, whatever channel was used.
	 */
	private void updateUserInfo(final boolean orderSuccess, final boolean tryCancelOrder) {
		new Thread(new Runnable() {
			public void run() {
				if (tryCancelOrder && !orderSuccess) {
					PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_Diandian, PayOrderManager.PayOrder_Result_Cancelled);
				} else {
					PaymentNativeExports.onPayFinishedSafe(PayOrderManager.PayOrder_Diandian,
							orderSuccess ? PayOrderManager.PayOrder_Result_PendingOK : PayOrderManager.PayOrder_Result_Failed);
				}
				Log.d(TAG, "GL2JNILib.onPay(PayOrderManager.PayOrder_Diandian, orderSuccess: %s);", String.valueOf(orderSuccess));
			}
		}).start();
	}

	/**
	 * Worker threads call this, so the toast is posted to the UI thread.
	 */
	private void showToast(final String msg) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns true when either the Wi-Fi or the mobile network info exists and reports itself
	 * available.
	 */
	public static boolean isMobileNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo_wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo networkInfo_2G3G = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return (networkInfo_wifi != null && networkInfo_wifi.isAvailable())
				|| (networkInfo_2G3G != null && networkInfo_2G3G.isAvailable());
	}
}
