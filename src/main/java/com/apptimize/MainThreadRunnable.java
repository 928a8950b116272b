package com.apptimize;

/**
 * Runs a task posted to the main thread.
 */
class MainThreadRunnable implements Runnable {
    final BaseTask task;

    MainThreadRunnable(BaseTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
