package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the work the cross-process service hands off (such as a pending rebroadcast) on its own thread.
 */
class ServiceTaskExecutor {

    static final String TAG = ServiceTaskExecutor.class.getSimpleName();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    void submit(EventType type, BaseTask task) {
        Logger.debug(TAG, type.name());
        executor.execute(task);
    }
}
