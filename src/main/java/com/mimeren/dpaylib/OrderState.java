package com.mimeren.dpaylib;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * state of a order
 * 
 */
public class OrderState {
	/** 处理成功 */
	public final static int ERROR_SUCCESS = 1;
    /** 成功 */
    public final static int STATUS_SUCCESS = 1;
    /** 失败 */
    public final static int STATUS_FAIL = 0;
    /** 处理中 */
    public final static int STATUS_PROCESSING = 2;
    private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private JSONObject resultState;
    private int errCode;
	private String errDesc;
	private Order order = null;
    private int orderMoney;
    private int leftMoney;
    private int status;
    private Date payDate;
    private Order originOrder;
    private String failMsg;
    private String sid;
    private String appKey;
    
	OrderState(JSONObject state, Order originOrder, String appKey) throws JSONException, ParseException {
		this.appKey = appKey;
		this.originOrder = originOrder;
		this.resultState = state;
		errCode = state.getInt("error_code");
		errDesc = state.getString("error_desc");
		if (errCode == ERROR_SUCCESS) {
			order = new Order();
			order.setGoodsCount(state.getInt("goods_count"));
			order.setGoodsId(state.getString("goods_id"));
			order.setGoodsName(state.getString("goods_name"));
			order.setId(state.getString("coo_id"));
			order.setNote(state.getString("note"));
			order.setOrderEndUrl(state.getString("end_url"));
			order.setOriginalMoney((int) Math.round(state.getDouble("original_money") * 100));
			order.setUid(state.getString("uid"));
			this.leftMoney = (int) Math.round(state.getDouble("left_money") * 100);
			this.status = state.getInt("pay_status");
			this.payDate = format.parse(state.getString("create_time"));
			this.failMsg = state.getString("fail_msg");
			this.orderMoney = (int) Math.round(state.getDouble("order_money") * 100);
			this.sid = state.getString("sid");
		}
	}
	
	OrderState(String stateJson) throws JSONException, ParseException {
		this(new JSONObject(stateJson), null, null);
	}
	
	/**
	 * 
	 * @param stateJson result for order
	 * @param originOrder origin order, can be null
	 * @param appKey app key
	 * @throws JSONException
	 * @throws ParseException
	 */
	public OrderState(String stateJson, Order originOrder, String appKey) throws JSONException, ParseException {
		this(new JSONObject(stateJson), originOrder, appKey);
	}
	
	/**
	 * constructor from json
	 * 
	 * @param stateJson result for order
	 * @throws JSONException
	 * @throws ParseException
	 */
	public OrderState(JSONObject stateJson) throws JSONException, ParseException {
		this(stateJson, null, null);
	}
	
	/**
	 * 是否是合法结果
	 * @return true sign check success, false failed
	 * @throws JSONException
	 */
	boolean checkSign() throws JSONException{
		@SuppressWarnings("unchecked")
		Iterator<String> it = resultState.keys();
		ArrayList<String> keys = new ArrayList<String>();
		while(it.hasNext()) {
			keys.add(it.next());
		}
		keys.remove("sign");
		keys.remove("error_code");
		keys.remove("error_desc");
		String[] sortedKeys = keys.toArray(new String[0]);
		Arrays.sort(sortedKeys);
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < sortedKeys.length; ++i) {
			if (i != 0) sb.append("&");
			sb.append(sortedKeys[i]);
			sb.append("=");
			sb.append(Util.encode(resultState.getString(sortedKeys[i])));
		}
		sb.append(appKey);
		String toSign = sb.toString();
		String hash = Util.sign(toSign);
		String sign = resultState.getString("sign");
		Log.d("orderstate", "hash: " + hash + ", server_sign: " + sign);
		return sign.equals(hash);
	}
	
	/**
	 * get origin client order
	 */
	public Order getOriginOrder() {
		return originOrder;
	}
	
	/**
	 * get order
	 * @return null mean failed to get order
	 */
	public Order getOrder() {
		return order;
	}
	
	/**
	 * current order money, 0.01 per unit
	 */
	public int getOrderMoney() {
		return orderMoney;
	}
	
	/**
	 * 余额
	 * @return 0.01 per unit
	 */
	public int getLeftMoney() {
		return leftMoney;
	}
	
	/**
	 * 充值状态
	 * @return {@link #STATUS_FAIL}, {@link #STATUS_SUCCESS}, {@link #STATUS_PROCESSING}
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * order creation time
	 */
	public Date getPayDate() {
		return payDate;
	}
	
	/**
	 * 错误码
	 */
	public int getErrCode() {
		return errCode;
	}
	
	/**
	 * 错误信息
	 */
	public String getErrDesc() {
		return errDesc;
	}
	
	/**
	 * 失败信息
	 */
	public String getFailMsg() {
		return failMsg;
	}
}
