package com.apptimize;

import java.io.IOException;

/**
 * Receives the bytes that a ResourceFetchTask downloads and gives them to its loader.
 */
class ResourceCallback {
    private static final String TAG = ResourceCallback.class.getSimpleName();

    final ResourceFetchTask task;

    ResourceCallback(ResourceFetchTask task) {
        this.task = task;
    }

    void onLoaded(byte[] data) {
        task.outer.setData(data);
    }

    void onFailed(IOException e) {
        Logger.warningWithThrowable(TAG, task.outer.url, e);
    }
}
