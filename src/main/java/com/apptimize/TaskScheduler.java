/*
 * Wraps each task so that a RuntimeException it throws is logged with the task's class name,
 * instead of escaping into the executor. Order and threading follow the ExecutorService passed in.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

/**
 * Runs tasks in order on its executor, logging any that fail.
 */
class TaskScheduler {
    private static final String TAG = TaskScheduler.class.getSimpleName();

    private final ExecutorService executor;

    TaskScheduler(ExecutorService executor) {
        this.executor = executor;
    }

    void execute(final BaseTask task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    Logger.errorWithThrowable(TAG, task.getClass().getSimpleName(), e);
                }
            }
        });
    }
}
