package com.mimeren.browser.Network;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

public class HttpUtils {

    /** A finished request: its status line and its body, read into memory (null if none). */
    public static class HttpRequestResult {

        public final StatusLine status;
        public final HttpEntity entity;

        HttpRequestResult(StatusLine status, HttpEntity entity) {
            this.status = status;
            this.entity = entity;
        }
    }

    /** Reads the body as UTF-8 (unless it names a charset) and parses it as a JSON array. */
    public static JSONArray decodeEntityAsJSONArray(HttpEntity entity)
            throws IOException, JSONException {
        return new JSONArray(EntityUtils.toString(entity, "UTF-8"));
    }
}
