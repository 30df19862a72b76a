/*
 * Runs a Tenpay payment. The page's message is URL-decoded into a request URL, and bargainor_id is
 * read from it. GetOrderTokenTask fetches that URL in the background and takes token_id from the
 * XML reply. With a token of at least 32 characters, it pays through the Tenpay service when the
 * service check passes, with the result coming back through mHandler; otherwise it loads Tenpay's
 * WAP gateway page in the browser. A missing or short token loads the failure page. mBargainorId
 * and mTokenId are set by _pay and the task before onPostExecute uses them.
 */
package com.mimeren.dpaylib.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mimeren.dpaylib.common.ChildBrowser;
import com.mimeren.dpaylib.common.Settings;
import com.mimeren.dpaylib.ten.HttpUtil;
import com.mimeren.dpaylib.ten.XmlUtil;
import com.tenpay.android.service.TenpayServiceHelper;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Tenpay {
	private Activity activity;
	private ChildBrowser browser;
    private String mBargainorId = null;

	public Tenpay(Activity activity, ChildBrowser browser) {
		this.activity = activity;
		this.browser = browser;
	}
	/**
	 * Receives the service's JSON result under MSG_PAY_RESULT. If a key is missing, getString
	 * throws and the fields not yet read stay null; a null code then loads the failure page with
	 * "result=null". The page load is posted to the UI thread.
	 */
	protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_PAY_RESULT:
                    String strRet = (String) msg.obj;
                    String statusCode = null, info = null, result = null;
                    try {
                        JSONObject jo = new JSONObject(strRet);
                        if (jo != null) {
                            statusCode = jo.getString("statusCode");
                            info = jo.getString("info");
                            result = jo.getString("result");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final String ret = "statusCode = " + statusCode + ", info = " + info + ", result = " + result;
                    Log.d("dpay", "result: " + ret);
                    final String code = statusCode;
                    activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if("0".equals(code)) {
		                        browser.loadUrl(Settings.SERVER_URL + "result");
							} else {
		                        browser.loadUrl(Settings.SERVER_URL + "tenpay/fail?result="+code);
							}
						}
					});
                    break;
            }
        };
    };
	/**
	 * Shared by all instances; formats times as 14 digits, year down to second.
	 */
	static SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    static final int MSG_PAY_RESULT = 100;
    private String mTokenId;
	/**
	 * Posts _pay to the UI thread, because it shows a dialog and starts an AsyncTask; any
	 * exception there is only logged.
	 */
	public void pay(String paymsg) {
		final String url = paymsg;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					_pay(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	protected void _pay(final String paymsg) {
		try {
			String url = URLDecoder.decode(paymsg, "utf-8");
            // Captures the shortest text after the last "bargainor_id=" up to the next "&";
            // "...bargainor_id=123&x=1" gives "123". If it is the final parameter with no "&"
            // after it, nothing matches and mBargainorId stays null.
            Pattern p = Pattern.compile(".*bargainor_id=(.*?)&.*");
            Matcher m = p.matcher(url);
            if (m.find()) {
            	mBargainorId = m.group(1);
            }
			Log.d("dpay", "tenpay url: " + url);
			showProgressDialog("努力加载中...");
			// The decoded message itself is the request URL for the token.
			new GetOrderTokenTask().execute(url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
    /**
     * @return 订单开始和结束时间
     */
    String[] orderTime() {
        // Start is now, and end is now plus 10 × 60 × 1000 = 600000 ms, that is, ten minutes
        // later.
        return new String[]{df.format(new Date()), df.format(new Date(new Date().getTime() + 10 * 60 * 1000))};
    }
    private ProgressDialog mReadingProgress;

    /**
     * 显示进度对话框。
     * 
     * @param message
     *            对话框显示的信息。
     */
    public void showProgressDialog(String message) {
        // 已有对话框在显示时直接返回
        if (mReadingProgress != null && mReadingProgress.isShowing()) {
            return;
        }

        // 创建对话框
        mReadingProgress = new ProgressDialog(activity);
        if (mReadingProgress == null) {
            return;
        }

        mReadingProgress.setMessage(message);
        mReadingProgress.setIndeterminate(true);
        // Not cancelable, so the dialog stays up until dismissProgressDialog is called from
        // onPostExecute.
        mReadingProgress.setCancelable(false);
        mReadingProgress.show();
    }

    /**
     * 关闭进度对话框。
     */
    public void dismissProgressDialog() {
        // The reference is kept after dismissing; showProgressDialog's isShowing check still lets
        // a new dialog be created.
        if (null != mReadingProgress) {
            mReadingProgress.dismiss();
        }
    }

    /**
     * Fetches the token off the UI thread. doInBackground returns null for a non-200 status, a
     * missing body, an XML parse failure or an absent token_id, and onPostExecute turns null into
     * the failure page.
     */
    private class GetOrderTokenTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String token_id = null;
            String request = params[0];
            HttpUtil httpUtil = new HttpUtil(activity);
            Bundle data = httpUtil.doGet(request);
            int statusCode = data.getInt("http_status");
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // 协议成功，检查回包内容
                byte[] ret = data.getByteArray("http_body");
                if (ret != null) {
                    // Decodes the body with the platform default charset.
                    String recieved = new String(ret);
                    Log.d("devlog", "doInBackground, recieved = " + recieved);
                    HashMap<String, String> msg = null;
                    try {
                        msg = XmlUtil.parse(recieved);
                        token_id = msg.get("token_id");
                        Log.d("devlog", "doInBackground, token_id = " + token_id);

                    } catch (XmlUtil.ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            return token_id;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            if (result != null) {
                Log.d("devlog", "onPostExecute, result = " + result);
                mTokenId = result;

                Log.d("dpay", "成功生成订单！");
                // A token shorter than 32 characters counts as a failed token request.
                if (mTokenId != null && mTokenId.length() >= 32) {
                    TenpayServiceHelper tenpayHelper = new TenpayServiceHelper(activity);
                    tenpayHelper.setLogEnabled(true);
                    // If the service check fails, the payment goes through the gateway page loaded
                    // in the ChildBrowser instead of the service.
                    if (!tenpayHelper.isTenpayServiceInstalled(9)) {
                        //to browser
                        browser.loadUrl("https://wap.tenpay.com/cgi-bin/wappayv2.0/wappay_gate.cgi?token_id=" + mTokenId);
                    } else {
	                    HashMap<String, String> payInfo = new HashMap<String, String>();
	                    payInfo.put("token_id", mTokenId);
	                    // mBargainorId may be null here if the regex in _pay found no match.
	                    payInfo.put("bargainor_id", mBargainorId);
	                    tenpayHelper.pay(payInfo, mHandler, MSG_PAY_RESULT);
                    }
                } else {
                    Log.d("dpay", "订单号生成失败！");
                    browser.loadUrl(Settings.SERVER_URL + "tenpay/fail?result=token_get_failed");
                }
            } else {
                Log.d("dpay", "生成订单失败，请检查请求参数再重试吧！");
                browser.loadUrl(Settings.SERVER_URL + "tenpay/fail?result=token_get_failed");
            }
        }
    }
}
