/*
 * Starts a HandlerThread as soon as it is constructed and hands out that thread's Looper.
 * getInstance builds one shared instance on first use, while create starts a new, separate thread
 * on each call.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A started HandlerThread whose looper the messengers' handlers run on.
 */
class SharedHandlerThread {

    private static SharedHandlerThread instance = null;
    private final HandlerThread thread;

    private SharedHandlerThread(String name) {
        thread = new HandlerThread(name);
        thread.start();
    }

    static SharedHandlerThread create() {
        return new SharedHandlerThread(SharedHandlerThread.class.getSimpleName());
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create and start
     * a thread.
     */
    static synchronized SharedHandlerThread getInstance() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
