package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * How the transport opens its connection: the handshake headers and the connect timeout.
 */
class ConnectionInfo {

    private final Map<String, String> headers;
    private final int connectTimeoutMillis;

    ConnectionInfo(Map<String, String> headers, int connectTimeoutMillis) {
        this.headers = new HashMap<String, String>(headers);
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }
}
