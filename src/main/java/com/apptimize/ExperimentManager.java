package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync events of a replicated component ({@link Stopwatch}): the handlers of
 * {@link #SYNC_EVENT} run when the component starts syncing with the other processes, those of
 * {@link #STATE_EVENT} each time its state has been replaced. Handlers run on the SDK's thread
 * (the context's dispatcher, or the session manager's executor).
 */
class ExperimentManager {
    static final int SYNC_EVENT = 0;
    static final int STATE_EVENT = 1;
    static final int EVENT_TYPE = SYNC_EVENT;

    private final Stopwatch owner;
    private final JsonFileStore storage;
    private final Object context;
    private final Map<Integer, List<BaseTask>> handlers = new HashMap<Integer, List<BaseTask>>();
    private boolean active = false;

    ExperimentManager(Stopwatch owner, JsonFileStore storage, Object context) {
        this.owner = owner;
        this.storage = storage;
        this.context = context;
    }

    synchronized void addHandler(int event, BaseTask handler) {
        List<BaseTask> list = handlers.get(event);
        if (list == null) {
            list = new ArrayList<BaseTask>();
            handlers.put(event, list);
        }
        list.add(handler);
    }

    void addListener(int event, BaseTask handler) {
        addHandler(event, handler);
    }

    /** Starts syncing: opens the component's storage and runs the sync handlers. */
    void start() {
        synchronized (this) {
            active = true;
        }
        if (storage != null) {
            storage.open();
        }
        fire(SYNC_EVENT);
    }

    void activate() {
        start();
    }

    /** The component's state was replaced: runs the state handlers. */
    void restart() {
        fire(STATE_EVENT);
    }

    void deactivate() {
        restart();
    }

    synchronized void stop() {
        active = false;
    }

    private void fire(int event) {
        List<BaseTask> list;
        synchronized (this) {
            if (!active || !handlers.containsKey(event)) {
                return;
            }
            list = new ArrayList<BaseTask>(handlers.get(event));
        }
        for (BaseTask handler : list) {
            if (context instanceof SdkContext) {
                ((SdkContext) context).getDispatcher().post(handler);
            } else if (context instanceof SessionManager) {
                ((SessionManager) context).getExecutor().execute(handler);
            } else {
                handler.run();
            }
        }
    }
}
