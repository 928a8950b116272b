package com.apptimize;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK thread on which the app's calls into the SDK run, one at a time.
 */
final class ApiCallThread {

    private static volatile Thread sdkThread;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, ApiCallThread.class.getSimpleName());
            thread.setDaemon(true);
            sdkThread = thread;
            return thread;
        }
    });

    private ApiCallThread() {
    }

    /**
     * Runs the task on the SDK thread and returns once it has run; on the SDK thread itself it runs at once.
     * An exception the task throws is thrown again here.
     */
    static void runAndWait(BaseTask task) {
        if (Thread.currentThread() == sdkThread) {
            task.run();
            return;
        }
        Future<?> future = executor.submit(task);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /** Runs the task later on the SDK thread. */
    static void post(Runnable task) {
        executor.execute(task);
    }

    /** @return the id of this device */
    static String getDeviceId() {
        return DeviceIds.getDeviceId();
    }
}
