// Stand-in for paying through the Alipay app: answers every order as unpaid (resultStatus 6001).
package com.mimeren.dpaylib.ali;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
	/** The answer to every order. Empty memo: Alipay.java then shows Constant's message for 6001. */
	private static String sResult = "resultStatus={6001};memo={};result={}";

	/**
	 * @return true: the answer is on its way to the handler as message {@code what}
	 */
	public boolean pay(String orderInfo, Handler callback, int what, Activity activity) {
		callback.obtainMessage(what, sResult).sendToTarget();
		return true;
	}
}
