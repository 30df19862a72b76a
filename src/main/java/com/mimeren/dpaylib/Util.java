package com.mimeren.dpaylib;

import android.text.TextUtils;

import com.cybelix.game.android.utils.SecurityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Encoding and signing for Dpay requests and order states. A signature is the MD5 hex of the
 * parameters sorted by key as "k=v" pairs (values URL-encoded) joined with '&', followed by the
 * app key: the pairs are built as OrderState.checkSign builds them.
 */
final class Util {

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String join(List<String> items, String separator) {
		return TextUtils.join(separator, items);
	}

	/**
	 * The caller appends the app key to the returned builder before signing it.
	 */
	static StringBuilder getSignStr(Map<String, String> params) {
		String[] keys = params.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keys.length; ++i) {
			if (i != 0) sb.append('&');
			sb.append(keys[i]).append('=').append(encode(params.get(keys[i])));
		}
		return sb;
	}

	/** Lower-case MD5 hex of the UTF-8 bytes. */
	static String sign(String s) {
		return SecurityUtil.md5Hash(s);
	}
}
