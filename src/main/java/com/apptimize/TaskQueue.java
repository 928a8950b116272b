/*
 * Runs queued tasks one at a time on a single daemon thread named after the queue type. Each
 * TaskQueue builds its own executor, so each instance has its own thread.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

class TaskQueue {

    private final QueueType type;
    private final ExecutorService executor;

    TaskQueue(QueueType queueType) {
        this.type = queueType;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, type.name());
                // A daemon thread does not keep the JVM running while it waits for work.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    // runs the tasks one after another, in the order they were queued
    void enqueue(BaseTask task) {
        executor.execute(task);
    }
}
