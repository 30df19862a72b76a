// Stand-in for the game's payment server (payment_callback_server): answers "checkorder" with the order unpaid.
package com.cybelix.game.server;

import com.cybelix.game.android.utils.IOUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Answers POST checkorder (form fields sid, client) in the form OrderState reads, with pay status
 * 0 (not paid); 1 is paid and 2 still paying.
 */
public class PaymentCallbackServer implements AutoCloseable {
    private final HttpServer mServer;
    private volatile int mPayStatus;
    /** Form bodies of the checkorder requests, in order. */
    public final List<String> checkRequests = Collections.synchronizedList(new ArrayList<String>());

    public PaymentCallbackServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/checkorder", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                checkOrder(exchange);
            }
        });
        mServer.start();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void checkOrder(HttpExchange exchange) throws IOException {
        String form = read(exchange.getRequestBody());
        checkRequests.add(form);
        String sid = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("sid=")) {
                sid = URLDecoder.decode(pair.substring(4), "UTF-8");
            }
        }
        byte[] body;
        try {
            body = new JSONObject().put("error_code", 1).put("error_desc", "ok").put("sid", sid)
                    .put("coo_id", sid).put("uid", "").put("goods_id", "").put("goods_name", "")
                    .put("goods_count", 0).put("note", "").put("end_url", "").put("original_money", 0)
                    .put("order_money", 0).put("left_money", 0).put("pay_status", mPayStatus)
                    .put("fail_msg", mPayStatus == 0 ? "not paid" : "")
                    .put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                    .toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtilities.copy(in, out);
        return out.toString("UTF-8");
    }
}
