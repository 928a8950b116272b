/*
 * Stand-in for the SDK's config and event-upload servers, which can't be had here.
 * A small HTTP server on a free loopback port: every GET answers with the config it was given,
 * every POST is kept as one event batch, and the batches can be listed. Started by the tests and
 * by the example; the SDK is pointed at it through its URL-override setting.
 */
package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class ConfigServer {
    private final HttpServer server;
    private final List<String> batches = new ArrayList<>();
    private volatile String config;
    private final AtomicInteger configRequests = new AtomicInteger();

    public ConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to hand to the SDK. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setConfig(String json) {
        config = json;
    }

    /** The bodies of the event batches posted so far, oldest first. */
    public synchronized List<String> batches() {
        return new ArrayList<>(batches);
    }

    /** How many config downloads were asked for so far. */
    public int configRequests() {
        return configRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(readAll(in), StandardCharsets.UTF_8);
            synchronized (this) {
                batches.add(body);
            }
            respond(exchange, 200, "{}");
        } else {
            configRequests.incrementAndGet();
            String current = config;
            respond(exchange, current == null ? 404 : 200, current == null ? "" : current);
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
