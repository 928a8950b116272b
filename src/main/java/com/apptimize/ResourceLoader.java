/*
 * Holds the bytes of a resource fetched over HTTP. download opens a connection to the given
 * address, reads the whole body and hands it to the callback, which stores it through setData.
 * Because getData and setData are synchronized, another thread can read the finished array. An
 * IOException from opening or reading goes to onFailed instead, and then no data is set.
 */
package com.apptimize;

import java.io.IOException;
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
                callback.onLoaded(CodecUtils.readFully(connection.getInputStream()));
            } finally {
                // Runs whether the read succeeded or threw, so the connection is released before
                // any IOException reaches onFailed.
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onFailed(e);
        }
    }
}
