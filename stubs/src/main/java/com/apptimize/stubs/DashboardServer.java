/*
 * Stand-in for the dashboard's live channel, which can't be had here.
 * A small WebSocket server (Java-WebSocket) on a free loopback port: it keeps every text message the
 * SDK sends and can push a message to the connected SDK. Started by the tests; the SDK is pointed at
 * it through its URL-override setting, which is also the dashboard channel's URL.
 */
package com.apptimize.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DashboardServer extends WebSocketServer {
    private final List<String> received = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile WebSocket client;

    public DashboardServer() throws InterruptedException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    /** The URL to hand to the SDK. */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Whether the SDK is connected now. */
    public boolean connected() {
        WebSocket c = client;
        return c != null && c.isOpen();
    }

    /** Pushes one message to the connected SDK. */
    public void push(String json) {
        client.send(json);
    }

    /** The messages the SDK sent so far, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void shutdown() throws InterruptedException {
        stop(1000);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        client = conn;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (client == conn) {
            client = null;
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
