/*
 * Maps Alipay result status codes to the messages shown for them; the table is filled once when
 * the class loads.
 */
package com.mimeren.dpaylib.ali;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay's result status codes and their messages.
 */
public class Constant {

	/**
	 * Keys are strings, so look up "9000", not 9000; a code that isn't listed gives null.
	 */
	public static final Map<String, String> errMsg = new HashMap<String, String>();

	static {
		errMsg.put("9000", "操作成功");
		errMsg.put("4000", "系统异常");
		errMsg.put("4001", "数据格式不正确");
		errMsg.put("4003", "该用户绑定的支付宝账户被冻结或不允许支付");
		errMsg.put("4004", "该用户已解除绑定");
		errMsg.put("4005", "绑定失败或没有绑定");
		errMsg.put("4006", "订单支付失败");
		errMsg.put("4010", "重新绑定账户");
		errMsg.put("6000", "支付服务正在进行升级操作");
		errMsg.put("6001", "用户中途取消支付操作");
		errMsg.put("7001", "网页支付失败");
		errMsg.put("8000", "正在处理中");
	}
}
