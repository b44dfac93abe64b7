/*
 * HTTP server on the loopback address built on the JDK's com.sun.net.httpserver, with one handler
 * for every path: POST and PUT bodies are recorded with their path, and other methods are logged
 * and served from what the test put. Times drop their nanoseconds, since the HTTP date format
 * keeps whole seconds.
 */
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the metadata/results server, which can't be had: a small HTTP server on 127.0.0.1 (JDK only).
 * GET serves what the test put at a path (metadata, cohort lists, images), 404 otherwise, with Last-Modified (the
 * put's time) and 304 when If-Modified-Since is not older; POST/PUT are recorded (uploaded events and results) and
 * answered 200 with an empty body.
 */
public final class MetadataServer {
    /** One recorded upload. */
    public static final class Request {
        public final String path;
        public final byte[] body;

        Request(String path, byte[] body) {
            this.path = path;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;
    private final HttpServer server;
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, ZonedDateTime> times = new ConcurrentHashMap<>();
    private final List<Request> posts = new CopyOnWriteArrayList<>();
    private final List<String> gets = new CopyOnWriteArrayList<>();

    private MetadataServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static MetadataServer start(int port) throws IOException {
        return new MetadataServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public void put(String path, String text) {
        put(path, text.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public void put(String path, byte[] body) {
        put(path, body, "application/octet-stream");
    }

    private void put(String path, byte[] body, String type) {
        blobs.put(key(path), body);
        types.put(key(path), type);
        times.put(key(path), ZonedDateTime.now(ZoneOffset.UTC).withNano(0));
    }

    public List<Request> posts() {
        return posts;
    }

    public List<String> gets() {
        return gets;
    }

    public void stop() {
        server.stop(0);
    }

    private static String key(String path) {
        return path.isEmpty() ? "/" : path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = key(exchange.getRequestURI().getRawPath());
        String method = exchange.getRequestMethod();
        byte[] out = new byte[0];
        int status = 200;
        if (method.equals("POST") || method.equals("PUT")) {
            try (InputStream in = exchange.getRequestBody()) {
                posts.add(new Request(path, in.readAllBytes()));
            }
        } else {
            gets.add(path);
            byte[] blob = blobs.get(path);
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (blob == null) {
                status = 404;
            } else if (since != null && !ZonedDateTime.parse(since, HTTP_DATE).isBefore(times.get(path))) {
                status = 304;
            } else {
                exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(times.get(path)));
                out = blob;
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
            }
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
