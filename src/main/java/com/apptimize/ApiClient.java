/*
 * Performs one blocking HTTP exchange per request call. The result goes to the handler as
 * onResponse with the status and the body decoded as UTF-8, or as onFailure when an IOException
 * occurs.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's HTTP client: a GET of the URL (a POST when a body is given), whose status and body go
 * to the response handler.
 */
class ApiClient {
    private final int timeoutMillis;

    ApiClient(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    void request(String url, String body, UrlResponseHandler handler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            // A body is written only when it is non-empty. setDoOutput makes HttpURLConnection
            // send a POST instead of a GET.
            if (body != null && body.length() > 0) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above, getInputStream would throw, so the error stream is read.
            // That stream may be null, and then the body stays empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                try {
                    text = new String(CodecUtils.readFully(in), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            }
            handler.onResponse(url, status, text);
        } catch (IOException e) {
            // Covers connecting, writing and reading. onResponse is not called in that case.
            handler.onFailure(url, e);
        } finally {
            // Disconnects whether the exchange succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
