/*
 * Runs an Alipay payment through the secure-pay plugin and shows the outcome by loading a result
 * or failure page from Settings.SERVER_URL into the ChildBrowser. alipay stores the message and,
 * only when the plugin is detected, starts the payment with mHandler and request code 1. mHandler
 * parses the returned string, checks its signature and loads the matching page; a message with
 * what 2 repeats the last payment.
 */
package com.mimeren.dpaylib.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.mimeren.dpaylib.ali.BaseHelper;
import com.mimeren.dpaylib.ali.Constant;
import com.mimeren.dpaylib.ali.MobileSecurePayHelper;
import com.mimeren.dpaylib.ali.MobileSecurePayer;
import com.mimeren.dpaylib.ali.ResultChecker;
import com.mimeren.dpaylib.common.ChildBrowser;
import com.mimeren.dpaylib.common.Settings;

import java.net.URLEncoder;
import java.util.List;

public class Alipay {
	private Activity activity;
	private ChildBrowser browser;

	public Alipay(Activity activity, ChildBrowser browser) {
		this.activity = activity;
		this.browser = browser;
	}

	/**
	 * Returns true only when both the partner and the seller strings are non-empty.
	 */
	private boolean checkInfo() {
		String partner = "YOUR_ALIPAY_PARTNER_ID";
		String seller = "YOUR_ALIPAY_PARTNER_ID";
		if ((partner == null) || (partner.length() <= 0) || (seller == null) || (seller.length() <= 0)) {
			return false;
		}
		return true;
	}

	private ProgressDialog mProgress;

	public void alipay(String msg) {
		this.lastMsg = msg;
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this.activity);
		boolean bRet = false;
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (isMobile_spExist) {
			// A failed check only shows a toast; the payment still starts.
			if (!checkInfo()) {
				toast("must config partner and seller.");
			}
			MobileSecurePayer msp = new MobileSecurePayer();
			bRet = msp.pay(msg, mHandler, 1, this.activity);

			// The progress dialog appears only when pay accepts the request; any earlier dialog is
			// closed first, so mProgress holds at most one.
			if (bRet) {
				closeProgress();
				mProgress = BaseHelper.showProgress(this.activity, null, "正在支付", false, true);
			}
		}
	}

	/**
	 * Kept so that a handler message with what 2 can retry the same payment.
	 */
	private String lastMsg;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				Log.e("dpay", strRet);
				switch (msg.what) {
				case 1: {
					closeProgress();
					BaseHelper.log("dpay", strRet);
					try {
						// Cuts the status and memo out of fixed markers. For
						// "resultStatus={9000};memo={};result=..." the start is the index of
						// "resultStatus=" plus 14, the length of "resultStatus={", and the end is
						// at "};memo=", which gives "9000"; the memo comes out empty. If a marker
						// is missing, substring throws, and the catch shows the raw string.
						String tradeStatus = "resultStatus={";
						int statusStart = strRet.indexOf("resultStatus=");
						statusStart += tradeStatus.length();
						int statusEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet.substring(statusStart, statusEnd);

						String memo = strRet.substring(strRet.indexOf("memo={")
								+ ("memo={".length()), strRet.indexOf("};result"));

						ResultChecker resultChecker = new ResultChecker(strRet);
						// A checkSign result of 1 is treated as tampered order data; only a dialog
						// is shown and no page is loaded.
						if (resultChecker.checkSign() == 1) {
							BaseHelper.showDialog(activity, "提示", "您的订单信息已被非法篡改。",
									android.R.drawable.ic_dialog_alert);
						} else {
							// Success needs both status "9000" and a success flag of "true" (any
							// case); anything else goes to the failure branch.
							if (tradeStatus.equals("9000") && "true".equalsIgnoreCase(resultChecker.getSuccess())) {
								BaseHelper.showDialog(activity, "提示", "支付成功。", 0);
								browser.loadUrl(Settings.SERVER_URL + "result");
							} else {
								// An empty memo falls back to Constant.errMsg for the status, then
								// to a fixed message. The memo is URL-encoded as UTF-8 into the
								// failure URL.
								if (memo == null || memo.length() == 0) {
									memo = Constant.errMsg.get(tradeStatus);
								}
								if (memo == null || memo.length() == 0) {
									memo = "未知错误！";
								}
								BaseHelper.showDialog(activity, "提示", "支付失败。" + memo, 0);
								browser.loadUrl(Settings.SERVER_URL + "alipay/fail?code=" + tradeStatus
										+ "&msg=" + URLEncoder.encode(memo, "utf-8"));
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						BaseHelper.showDialog(activity, "提示", strRet, 0);
					}
				}
					break;
				case 2://recall the pay with last msg
					alipay(lastMsg);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Scans the installed packages for the Alipay app's package name, ignoring case; it returns
	 * false when none matches, including for an empty list.
	 */
	public static boolean isMobile_spExist(Context context) {
		PackageManager manager = context.getPackageManager();
		List<PackageInfo> pkgList = manager.getInstalledPackages(0);
		for (int i = 0; i < pkgList.size(); i++) {
			PackageInfo packageInfo = pkgList.get(i);
			if (packageInfo.packageName.equalsIgnoreCase("com.alipay.android.app"))
				return true;
		}

		return false;
	}

	/**
	 * Exceptions from dismiss are only logged; the field is cleared only after a successful
	 * dismiss.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toast(final String msg) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, msg, 2000).show();

			}
		});
	}

}
