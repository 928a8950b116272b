package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The entries waiting to be posted to the server, with the user id and the whitelist they are
 * posted under. Posted entries leave the queue once the server accepted them.
 */
class ActionQueue {
    private static final String TAG = ActionQueue.class.getSimpleName();

    final ActionHandler outer;
    volatile boolean flag = false;
    final AtomicReference<CountDownLatch> latchHolder = new AtomicReference<CountDownLatch>();
    private List<Object> pending = null;
    private Set<String> whitelist = null;
    private String userId = null;

    ActionQueue(ActionHandler outer) {
        this.outer = outer;
    }

    synchronized void ensureInitialized() {
        if (pending == null) {
            pending = new ArrayList<Object>();
        }
    }

    synchronized void add(Object entry) {
        ensureInitialized();
        if (whitelist == null || whitelist.contains(String.valueOf(entry))) {
            pending.add(entry);
        }
    }

    synchronized List<Object> getPending() {
        ensureInitialized();
        return new ArrayList<Object>(pending);
    }

    synchronized void handleResponse(List entries, HttpURLConnection connection) {
        try {
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                pending.removeAll(entries);
                flag = false;
            } else {
                Logger.warningDefaultTag(TAG, String.valueOf(status));
            }
        } catch (IOException e) {
            Logger.warningWithThrowableDefaultTag(TAG, String.valueOf(entries.size()), e);
        }
    }

    synchronized void updateUserId(String id) {
        this.userId = id;
    }

    synchronized String getUserId() {
        return userId;
    }

    synchronized void applyWhitelist(Set set) {
        ensureInitialized();
        whitelist = new HashSet<String>();
        for (Object name : set) {
            whitelist.add(String.valueOf(name));
        }
        List<Object> kept = new ArrayList<Object>();
        for (Object entry : pending) {
            if (whitelist.contains(String.valueOf(entry))) {
                kept.add(entry);
            }
        }
        pending = kept;
    }

    synchronized void reset() {
        pending = new ArrayList<Object>();
        flag = false;
    }
}
