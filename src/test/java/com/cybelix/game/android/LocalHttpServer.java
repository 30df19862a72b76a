/*
 * Runs an HTTP server on the loopback address for tests. Tests register canned replies by path
 * with answer(), point code at url() and then inspect requests. serve() records every incoming
 * request before replying, so even requests to unanswered paths show up. The handler runs on the
 * server's own thread, so the request list and the answer map are both guarded for access from the
 * test thread. close() stops the server at once.
 */
package com.cybelix.game.android;

import com.cybelix.game.android.utils.IOUtilities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Local HTTP server shared by the tests: answers by path and keeps every request it got. */
public class LocalHttpServer implements AutoCloseable {

    /** One request as the server read it. */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public String contentType;
        public byte[] body;

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static class Answer {
        int status;
        String contentType;
        byte[] body;
    }

    /**
     * Appended from the server thread; a test that iterates it should hold the list's lock.
     */
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, Answer> mAnswers = new HashMap<String, Answer>();
    private final HttpServer mServer;

    /** Port 0 takes any free port. */
    public LocalHttpServer(int port) throws IOException {
        // Binds to loopback only; a backlog of 0 leaves the queue length to the system.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The root context matches every path, so serve() does its own lookup by exact path.
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    /** Answers requests to {@code path} (exact path, no query); unknown paths get 404. */
    public LocalHttpServer answer(String path, int status, String contentType, byte[] body) {
        Answer answer = new Answer();
        answer.status = status;
        answer.contentType = contentType;
        answer.body = body;
        synchronized (mAnswers) {
            // A later answer for the same path replaces the earlier one.
            mAnswers.put(path, answer);
        }
        return this;
    }

    public LocalHttpServer answer(String path, int status, String text) {
        return answer(path, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public String url(String path) {
        // Reads the bound port, so with port 0 this gives the port actually chosen.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The body is read before replying, even for a GET, where it is empty.
        request.body = readAll(exchange.getRequestBody());
        requests.add(request);

        Answer answer;
        synchronized (mAnswers) {
            answer = mAnswers.get(request.path);
        }
        // An unknown path gets 404 with no body.
        byte[] body = answer == null ? new byte[0] : answer.body;
        if (answer != null && answer.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        }
        // A length of -1 tells HttpExchange there is no body, while 0 would mean a chunked reply;
        // e.g. answer("/u", 200, "ok") sends 200 with length 2.
        exchange.sendResponseHeaders(answer == null ? 404 : answer.status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtilities.copy(in, out);
        return out.toByteArray();
    }
}
