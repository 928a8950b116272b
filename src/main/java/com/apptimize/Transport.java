/*
 * Keeps at most one WebSocket client at a time, connected to the URI built at construction with
 * ConnectionInfo's headers and connect timeout. Every Transport method synchronizes on the
 * instance, so connect, send, close, drop and the close callback all see one consistent client
 * field. Incoming text is parsed as JSON and passed, with the SdkContext, to the
 * TransportCallback; text that is not valid JSON is logged and dropped. When a channel closes, its
 * reason is recorded, and the field is cleared only if it still points at that same channel.
 */
package com.apptimize;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON message channel to the dashboard, over a WebSocket.
 */
class Transport {

    static final String TAG = Transport.class.getSimpleName();

    private final URI uri;
    private final ConnectionInfo connectionInfo;
    private final TransportCallback callback;
    private final SdkContext clientInfo;
    private WebSocketClient client = null;
    /**
     * Starts empty, and a null reason is stored as empty, so getCloseReason never returns null.
     */
    private String closeReason = "";

    Transport(String url, ConnectionInfo connectionInfo, TransportCallback callback, SdkContext clientInfo) {
        // the channel is a WebSocket on the server the URL names: http(s) becomes ws(s)
        this.uri = URI.create(url.replaceFirst("^http", "ws"));
        this.connectionInfo = connectionInfo;
        this.callback = callback;
        this.clientInfo = clientInfo;
    }

    // sends one message while connected
    synchronized void send(JSONObject message) {
        // While the client is connecting or closed, messages are discarded without error and are
        // not queued.
        if (client != null && client.isOpen()) {
            client.send(message.toString());
        }
    }

    // the reason given when the last connection closed
    synchronized String getCloseReason() {
        return closeReason;
    }

    // closes the connection
    synchronized void close() {
        if (client != null) {
            client.close();
            // Clearing the field lets connect build a new Channel. When the old channel's onClose
            // fires later, the identity check in closed leaves any newer client in place.
            client = null;
        }
    }

    synchronized boolean isOpen() {
        return client != null && client.isOpen();
    }

    // drops the connection after a message that could not be handled
    synchronized void drop() {
        if (client != null) {
            // Closes with the protocol-error close code, not the normal one that close() sends.
            client.close(CloseFrame.PROTOCOL_ERROR);
            client = null;
        }
    }

    // opens the connection unless one is open or opening
    synchronized void connect() {
        // A client that exists and is not closed may still be connecting, so a second call returns
        // here and does not start a parallel connection.
        if (client != null && !client.isClosed()) {
            return;
        }
        // A new Channel is built for each connection; the old client object is not reused.
        client = new Channel();
        // This connect call returns before the handshake finishes, so isOpen can still be false
        // right afterwards.
        client.connect();
    }

    private synchronized void closed(WebSocketClient channel, String reason) {
        closeReason = reason == null ? "" : reason;
        // For example, if channel A is dropped and channel B is then connected, A's late close
        // still sets closeReason but leaves client pointing at B.
        if (client == channel) {
            client = null;
        }
    }

    private class Channel extends WebSocketClient {

        Channel() {
            // The client uses the RFC 6455 protocol draft.
            super(Transport.this.uri, new Draft_6455(), Transport.this.connectionInfo.getHeaders(),
                    Transport.this.connectionInfo.getConnectTimeoutMillis());
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            Logger.debug(TAG, uri.toString());
        }

        @Override
        public void onMessage(String text) {
            JSONObject message;
            try {
                message = new JSONObject(text);
            } catch (JSONException e) {
                Logger.warningWithThrowable(TAG, text, e);
                return;
            }
            // Runs on the WebSocket client's thread without holding the Transport lock.
            callback.onMessage(message, clientInfo);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            closed(this, reason);
        }

        @Override
        public void onError(Exception e) {
            // Errors are only logged with the URI. The client field is cleared only by close, drop
            // or the onClose callback.
            Logger.warningWithThrowable(TAG, uri.toString(), e);
        }
    }
}
