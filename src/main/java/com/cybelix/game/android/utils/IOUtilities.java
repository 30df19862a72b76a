/*
 * Stream helpers: copy pumps one stream into another, closeStream closes without throwing, and
 * readFileText joins them to read a whole file as UTF-8, logging failures and returning an empty
 * string.
 */
package com.cybelix.game.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtilities {

    private static final String TAG = "IOUtilities";

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Copies in 8 KB chunks until read returns -1; neither stream is closed or flushed here,
        // so the caller owns both.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /** Closes the stream, ignoring null and close failures. */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /** The whole file as UTF-8 text, or "" when it cannot be read. */
    public static String readFileText(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + path + ": " + e);
            return "";
        } finally {
            // Runs on success and failure, closing the file even after a read error; in is still
            // null if opening failed.
            closeStream(in);
        }
    }
}
