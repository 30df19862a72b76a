package com.mimeren.dpaylib.ali;

import android.content.Context;

import com.mimeren.dpaylib.providers.Alipay;

/**
 * Tells whether the Alipay app, which secure payments go through, is installed.
 */
public class MobileSecurePayHelper {
	private final Context mContext;

	public MobileSecurePayHelper(Context context) {
		mContext = context;
	}

	public boolean detectMobile_sp() {
		return Alipay.isMobile_spExist(mContext);
	}
}
