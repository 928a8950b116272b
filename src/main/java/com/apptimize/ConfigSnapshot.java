package com.apptimize;

import android.content.Context;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * The replicated objects of this process by name, and the cross-process service when it runs in this process.
 */
class ConfigSnapshot {

    static int controlFlag;

    private static ConfigSnapshot current = null;

    private final ServiceTaskExecutor storage;
    // one registry per process: the service and the SDK may each have made a snapshot
    private static final Map<String, ValueTracker> trackers = new HashMap<String, ValueTracker>();
    private static MessengerBase broadcaster = null;

    ConfigSnapshot(ServiceTaskExecutor storage) {
        this.storage = storage;
        synchronized (ConfigSnapshot.class) {
            current = this;
        }
    }

    // the snapshot of the SDK set up in this process, or a new one in a process without it
    static synchronized ConfigSnapshot getInstance() {
        if (current == null) {
            new ConfigSnapshot(new ServiceTaskExecutor());
        }
        return current;
    }

    synchronized void register(String target, ValueTracker tracker) {
        trackers.put(target, tracker);
    }

    synchronized ValueTracker getTracker(String target) {
        return trackers.get(target);
    }

    // the service side, created once per process
    synchronized MessengerBase getBroadcaster(Context context) {
        if (broadcaster == null) {
            broadcaster = new ProcessBroadcaster(this, context, storage);
        }
        return broadcaster;
    }

    synchronized boolean isInProcess() {
        return broadcaster != null;
    }

    // a replicated call, given straight to the service of this process
    void handleLocal(Message message) {
        MessengerBase service = getService();
        synchronized (service) {
            service.cacheAndBroadcast(message);
        }
    }

    // a change number, given straight to the service of this process
    void handleLocalRefresh(Message message) {
        MessengerBase service = getService();
        synchronized (service) {
            service.handleDataUpdate(message);
        }
    }

    private synchronized MessengerBase getService() {
        return broadcaster;
    }
}
