package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * A started HandlerThread whose looper the messengers' handlers run on.
 */
class HandlerFactory {

    private static HandlerFactory instance = null;
    private final HandlerThread thread;

    private HandlerFactory(String name) {
        thread = new HandlerThread(name);
        thread.start();
    }

    static HandlerFactory create() {
        return new HandlerFactory(HandlerFactory.class.getSimpleName());
    }

    static synchronized HandlerFactory getInstance() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
