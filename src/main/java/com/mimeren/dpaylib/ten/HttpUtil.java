package com.mimeren.dpaylib.ten;

import android.content.Context;
import android.os.Bundle;

import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the Tenpay order token.
 */
public class HttpUtil {
	private static final String TAG = "HttpUtil";
	private static final int TIMEOUT_MS = 30000;

	/** The context is not needed for a plain GET; the caller passes its activity. */
	public HttpUtil(Context context) {
	}

	/**
	 * @return "http_status" (int, -1 when no response came) and, with a response, "http_body"
	 *         (byte[])
	 */
	public Bundle doGet(String url) {
		Bundle data = new Bundle();
		data.putInt("http_status", -1);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			int status = conn.getResponseCode();
			data.putInt("http_status", status);
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				try {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					IOUtilities.copy(in, body);
					data.putByteArray("http_body", body.toByteArray());
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return data;
	}
}
