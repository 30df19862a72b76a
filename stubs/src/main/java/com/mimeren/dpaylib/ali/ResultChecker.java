// Stand-in for Alipay's result signature check, which needs Alipay's key: unsigned is invalid (0), signed is refused (1).
package com.mimeren.dpaylib.ali;

/**
 * Reads the k="v"&... pairs inside {@code result={...}} of an Alipay result string.
 */
public class ResultChecker {
	static final int RESULT_INVALID_PARAM = 0;
	static final int RESULT_CHECK_SIGN_FAILED = 1;

	private final String mResult;

	public ResultChecker(String result) {
		mResult = result;
	}

	public int checkSign() {
		return getValue("sign") == null ? RESULT_INVALID_PARAM : RESULT_CHECK_SIGN_FAILED;
	}

	/** "true" or "false"; "false" when the result does not say. */
	public String getSuccess() {
		String success = getValue("success");
		return success != null ? success : "false";
	}

	private String getValue(String key) {
		int start = mResult.indexOf("result={");
		int end = mResult.lastIndexOf('}');
		if (start < 0 || end < start + "result={".length()) {
			return null;
		}
		for (String pair : mResult.substring(start + "result={".length(), end).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(key)) {
				return pair.substring(eq + 1).replace("\"", "");
			}
		}
		return null;
	}
}
