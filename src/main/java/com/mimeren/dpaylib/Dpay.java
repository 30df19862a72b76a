package com.mimeren.dpaylib;

import android.app.Activity;
import android.net.http.AndroidHttpClient;

import com.mimeren.dpaylib.common.ChildBrowser;
import com.mimeren.dpaylib.common.Settings;
import com.mimeren.dpaylib.providers.Alipay;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dpay sdk
 *
 */
public class Dpay {
	public static final String TAG = "dpay";
	
	public static final String CHANNEL_ALIPAY = "alipay";
	public static final String CHANNEL_ALIPAY_WEB = "alipayweb";
	public static final String CHANNEL_ALIPAY_CREDITCARD = "alipayweb-creditcard";
	public static final String CHANNEL_ALIPAY_DEBITCARD = "alipayweb-debitcard";
	public static final String CHANNEL_ALIPAY_AUTO = "alipayauto";
	public static final String CHANNEL_TENPAY = "tenpay";
	public static final String CHANNEL_SFT = "sft";
	public static final String CHANNEL_WPAY = "wpay";
	public static final String CHANNEL_PAY19_MOBILE = "pay19-mobile";
	public static final String CHANNEL_PAY19_GAME = "pay19-game";
	
	public interface Callback {
		/**
		 * Called when the payment UI is dismissed
		 * @param order the order being paying
		 */
		public void onPayUIDismissed(Order order);
		/**
		 * Called to get result of a order
		 * 
		 * @param state result of check
		 */
		public void onPayFinished(OrderState state);
	}
	
	private Activity activity;
	private Callback callback;
	private String appId;
	private String devId;
	private String appKey = null;
	private static DecimalFormat formatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
	
	/**
	 * Constructor of Dpay
	 * 
	 * @param devId developer id
	 * @param appId app id
	 * @param activity parent activity
	 * @param callback callback to get result
	 */
	public Dpay(String devId, String appId, Activity activity, Callback callback) {
		setActivity(activity);
		setCallback(callback);
		assert devId != null;
		this.devId = devId;

		assert appId != null;
		this.appId = appId;
	}
	
	/**
	 * get parent activity
	 * 
	 * @return parent activity
	 */
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * set parent activity
	 * 
	 * @param activity parent activity
	 */
	public void setActivity(Activity activity) {
		assert activity != null;
		this.activity = activity;
	}
	
	/**
	 * get callback
	 * 
	 * @return callback
	 */
	public Callback getCallback() {
		return callback;
	}
	
	/**
	 * set callback
	 * 
	 * @param callback callback
	 */
	public void setCallback(Callback callback) {
		assert callback != null;
		this.callback = callback;
	}
	
	/**
	 * get developer id
	 */
	public String getDevId() {
		return devId;
	}
	
	/**
	 * get app id
	 */
	public String getAppId() {
		return appId;
	}
	
	/**
	 * set app key
	 */
	public void setAppKey(String appKey) {
		assert appKey != null;
		this.appKey = appKey;
	}
	
	/**
	 * get app key
	 * 
	 * @return app key
	 */
	public String getAppKey() {
		return appKey;
	}
	
	/**
	 * order
	 * 
	 * @param order order to be pay
	 * @param channels selectable channels for this order, must be vaild channel id, can be empty
	 */
	public void order(final Order order, String[] channels) {
		assert order != null;
		
		final StringBuilder sb = new StringBuilder();
		sb.append(Settings.SERVER_URL + "pay");
		sb.append('?');
		sb.append("dev_id=");sb.append(devId);
		sb.append("&app_id=");sb.append(appId);
		sb.append("&uid=");sb.append(order.getUid());
		sb.append("&goods_id=");sb.append(order.getGoodsId());
		sb.append("&goods_count=");sb.append(order.getGoodsCount());
		sb.append("&goods_name=");sb.append(Util.encode(order.getGoodsName()));
		sb.append("&original_money=");sb.append(formatMoney(order.getOriginalMoney()));
		sb.append("&note=");sb.append(order.getNote());
		sb.append("&coo_id=");sb.append(order.getId());
		sb.append("&notify_url=");sb.append(Util.encode(order.getNotifyUrl()));
		sb.append("&order_end_url=");sb.append(Util.encode(order.getOrderEndUrl()));
		sb.append("&sign=");sb.append(order.getSign());
		sb.append("&version=v1.1");
		if (channels != null && channels.length != 0) {
			
			List<String> arr = new ArrayList<String>(Arrays.asList(channels));
			if(arr.contains(CHANNEL_ALIPAY_AUTO)) {
				arr.remove(CHANNEL_ALIPAY_WEB);
				arr.remove(CHANNEL_ALIPAY);
				int index = arr.indexOf(CHANNEL_ALIPAY_AUTO);
				arr.remove(CHANNEL_ALIPAY_AUTO);
				if(!Alipay.isMobile_spExist(activity)) 
					arr.add(index,CHANNEL_ALIPAY_WEB);
				else 
					arr.add(index,CHANNEL_ALIPAY);
			}
			sb.append("&channels=");sb.append(Util.encode(Util.join(arr, ",")));
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new ChildBrowser(activity, callback, order).showWebPage(sb.toString());
			}
		});
	}
	
	/**
	 * check state of a order
	 * 
	 * @param id order id
	 * @return state of the order
	 * @throws IOException
	 * @throws JSONException
	 * @throws ParseException
	 */
	public OrderState checkOrder(String id) throws IOException, JSONException, ParseException {
		if (appKey == null)
			throw new NullPointerException("appKey cannot be null");
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_id", appId);
		params.put("act", "1");
		params.put("coo_id", id);
		StringBuilder sb = Util.getSignStr(params);
		sb.append("&app_key=" + appKey);
		String sign = Util.sign(sb.toString());
		params.put("sign", sign);
		params.put("version", "v1.0");
		JSONObject orderStateJson = loadResource("orderstate", params);
		OrderState os =  new OrderState(orderStateJson, null, appKey);
		if (os.getErrCode() == OrderState.ERROR_SUCCESS && !os.checkSign()) {
			throw new IOException("order state signature mismatch");
		}
		return os;
	}
	
	private JSONObject loadResource(String action, Map<String, String> param) throws IOException, JSONException {
		AndroidHttpClient client = AndroidHttpClient.newInstance("android");
		InputStream in = null;
		try {
			HttpPost post = new HttpPost(Settings.SERVER_URL + action);
			List <NameValuePair> params = new ArrayList <NameValuePair>();
			if (param != null)
			for (Map.Entry<String, String> e : param.entrySet()) {
				params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			params.add(new BasicNameValuePair("client", "android"));
			UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(ent);
			
			HttpResponse response = client.execute(post);
			in = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder builder = new StringBuilder("");
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			return new JSONObject(builder.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e2) {
				}
			}
			try {
				client.close();
			} catch (Exception e2) {
			}
		}
	}
	
	private String formatMoney(int m) {
		return formatter.format(m / 100.);
	}
}
