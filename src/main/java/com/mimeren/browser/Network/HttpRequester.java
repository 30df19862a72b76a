/*
 * Sends one HTTP request with HttpURLConnection and reads the whole reply into memory. The Builder
 * collects the URL and an optional body, and build() copies them into a requester with final
 * fields. Each request() call opens a fresh connection and writes the body when there is one. It
 * then takes the success or error stream by status, unpacks gzip when the server says so, and
 * wraps the status and bytes in an HttpRequestResult. The connection is disconnected whether
 * reading succeeds or throws.
 */
package com.mimeren.browser.Network;

import com.cybelix.game.android.utils.IOUtilities;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * One HTTP request: a POST of the entity when there is one, else a GET.
 */
public class HttpRequester {

    public static class Builder {

        /**
         * Kept as a string; request() builds a URL from it on every call, so a malformed URL fails
         * only then, as an IOException.
         */
        private final String mUrl;
        private HttpEntity mEntity;

        public Builder(String url) {
            mUrl = url;
        }

        /** Server certificates are checked; the caller asks for that. */
        public Builder CheckSSLCertificate(boolean check) {
            return this;
        }

        /** The body to POST; null makes the request a GET. */
        public Builder Entity(HttpEntity entity) {
            mEntity = entity;
            return this;
        }

        /**
         * Copies the URL and the entity reference, so later Entity() calls on this builder don't
         * change requesters already built.
         */
        public HttpRequester build() {
            return new HttpRequester(this);
        }
    }

    private final String mUrl;
    private final HttpEntity mEntity;

    private HttpRequester(Builder builder) {
        mUrl = builder.mUrl;
        mEntity = builder.mEntity;
    }

    /**
     * @param compressed whether to ask for a gzip reply (it is unpacked on reading)
     */
    public HttpUtils.HttpRequestResult request(boolean compressed) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            // This only asks for gzip; unpacking below follows the reply's own Content-Encoding,
            // so a server that ignores the header still reads as plain bytes.
            if (compressed) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            if (mEntity != null) {
                // Enabling output turns the default GET into a POST; the body is fully written and
                // closed before the response is requested.
                connection.setDoOutput(true);
                if (mEntity.getContentType() != null) {
                    connection.setRequestProperty("Content-Type", mEntity.getContentType().getValue());
                }
                OutputStream out = connection.getOutputStream();
                mEntity.writeTo(out);
                out.close();
            }
            int status = connection.getResponseCode();
            // From 400 up the body comes from the error stream, so a 404 or 500 returns a result
            // rather than throwing; that stream can be null, which leaves the entity null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayEntity entity = null;
            if (in != null) {
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                IOUtilities.copy(in, body);
                in.close();
                entity = new ByteArrayEntity(body.toByteArray());
                entity.setContentType(connection.getContentType());
            }
            // The status line always says HTTP/1.1, whatever version the server used.
            return new HttpUtils.HttpRequestResult(new BasicStatusLine(HttpVersion.HTTP_1_1, status,
                    connection.getResponseMessage()), entity);
        } finally {
            connection.disconnect();
        }
    }
}
