/*
 * Calls ensureInitialized on the worker and then handleResponse. It passes the posted entries and
 * the connection unchanged.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Handles the result of an HTTP POST.
 */
class PostResultTask extends BaseTask {
    final EventLogWorker outer;
    final List postedEntries;
    final HttpURLConnection connection;

    PostResultTask(EventLogWorker queue, List entries, HttpURLConnection connection) {
        outer = queue;
        postedEntries = entries;
        this.connection = connection;
    }

    @Override
    public void run() {
        outer.ensureInitialized();
        outer.handleResponse(postedEntries, connection);
    }
}
