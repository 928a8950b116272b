/*
 * Passes a response body with status 200, together with the task's URL hash, to the task's owner.
 * Any other status, and any IOException, is only logged under the fetcher's tag.
 */
package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Handles the response to a config download of a {@link UrlRequestTask}.
 */
class UrlResponseHandler {
    final UrlRequestTask task;

    UrlResponseHandler(UrlRequestTask task) {
        this.task = task;
    }

    void onResponse(String url, int status, String body) {
        if (status == HttpURLConnection.HTTP_OK) {
            task.outer.onConfigReceived(task.urlsHash, body);
        } else {
            Logger.warningDefaultTag(ConfigFetcher.logTag, url + status);
        }
    }

    void onFailure(String url, IOException e) {
        Logger.warningWithThrowableDefaultTag(ConfigFetcher.logTag, url, e);
    }
}
