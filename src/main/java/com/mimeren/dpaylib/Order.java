/*
 * Holds one Dpay order as plain fields with a getter and setter each. The caller sets them before
 * the pay page and reads them back from an order state; nothing is checked or derived here.
 */
package com.mimeren.dpaylib;

/**
 * An order as the Dpay pay page takes it and the order state returns it.
 */
public class Order {
	/**
	 * Null until set, as are all the string fields; the two ints start at 0.
	 */
	private String mId;
	private String mSign;
	private String mUid;
	private String mGoodsId;
	private String mGoodsName;
	private int mGoodsCount;
	private String mNote;
	private String mNotifyUrl;
	private String mOrderEndUrl;
	/** In cents. */
	private int mOriginalMoney;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getSign() {
		return mSign;
	}

	public void setSign(String sign) {
		mSign = sign;
	}

	public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public String getGoodsId() {
		return mGoodsId;
	}

	public void setGoodsId(String goodsId) {
		mGoodsId = goodsId;
	}

	public String getGoodsName() {
		return mGoodsName;
	}

	public void setGoodsName(String goodsName) {
		mGoodsName = goodsName;
	}

	public int getGoodsCount() {
		return mGoodsCount;
	}

	public void setGoodsCount(int goodsCount) {
		mGoodsCount = goodsCount;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		mNote = note;
	}

	public String getNotifyUrl() {
		return mNotifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		mNotifyUrl = notifyUrl;
	}

	public String getOrderEndUrl() {
		return mOrderEndUrl;
	}

	public void setOrderEndUrl(String orderEndUrl) {
		mOrderEndUrl = orderEndUrl;
	}

	public int getOriginalMoney() {
		return mOriginalMoney;
	}

	/**
	 * Takes the amount in cents, e.g. 1250 for 12.50; the value is stored unchecked, so 0 or
	 * negative amounts pass through.
	 */
	public void setOriginalMoney(int originalMoney) {
		mOriginalMoney = originalMoney;
	}
}
