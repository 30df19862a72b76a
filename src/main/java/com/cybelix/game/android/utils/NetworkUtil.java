/*
 * Reports the device's network state and moves whole files over HTTP. The two checks read the
 * active network from ConnectivityManager and answer false when there is none or the service is
 * missing. uploadFile and downloadFile open connections through open, which sets 30-second connect
 * and read timeouts, accept only 2xx codes, and in finally close both streams and disconnect; both
 * block the calling thread.
 */
package com.cybelix.game.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    private static final String TAG = "NetworkUtil";
    private static final int TIMEOUT_MS = 30 * 1000;

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // isConnected needs an established link, while isNetworkAvailable only checks isAvailable,
        // which says a link is possible.
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** POSTs the whole file as the request body; true on a 2xx answer. Blocks. */
    public static boolean uploadFile(String path, String url) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            File file = new File(path);
            in = new FileInputStream(file);
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            // Streaming with a fixed length sends the file size as Content-Length and writes the
            // body without buffering it all in memory.
            conn.setFixedLengthStreamingMode((int) file.length());
            out = conn.getOutputStream();
            IOUtilities.copy(in, out);
            out.close();
            // Any code outside 200-299 returns false; exceptions from opening, writing or reading
            // land in the catch and also return false.
            return isSuccess(conn.getResponseCode());
        } catch (Exception e) {
            Log.w(TAG, "upload of " + path + " to " + url + " failed: " + e);
            return false;
        } finally {
            IOUtilities.closeStream(in);
            IOUtilities.closeStream(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** GETs the url into the file at path; true on a 2xx answer fully saved. Blocks. */
    public static boolean downloadFile(String url, String path) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        // Set only after every byte is copied and the file closed; finally uses it to tell a
        // finished file from a partial one.
        boolean saved = false;
        try {
            conn = open(url);
            if (!isSuccess(conn.getResponseCode())) {
                Log.w(TAG, "download of " + url + " answered " + conn.getResponseCode());
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(path);
            IOUtilities.copy(in, out);
            out.close();
            saved = true;
        } catch (Exception e) {
            Log.w(TAG, "download of " + url + " to " + path + " failed: " + e);
        } finally {
            IOUtilities.closeStream(in);
            IOUtilities.closeStream(out);
            if (conn != null) {
                conn.disconnect();
            }
            // out is set only once the file was created, so a failed download deletes its partial
            // file, while the early non-2xx return never created one.
            if (out != null && !saved) {
                new File(path).delete();
            }
        }
        return saved;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    private static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }
}
