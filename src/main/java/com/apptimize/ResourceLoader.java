package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the resource at a URL over HTTP, once, and keeps its bytes.
 */
class ResourceLoader {
    final String url;
    private byte[] data;

    ResourceLoader(String url) {
        this.url = url;
    }

    synchronized byte[] getData() {
        return data;
    }

    synchronized void setData(byte[] data) {
        this.data = data;
    }

    void download(String address, ResourceCallback callback) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                in.close();
                callback.onLoaded(out.toByteArray());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onFailed(e);
        }
    }
}
