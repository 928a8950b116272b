package com.apptimize;

/**
 * Runs a scheduled capture of its {@link SchedulerTask} on the UI thread.
 */
class TaskCallback extends BaseTask {
    final SchedulerTask task;

    TaskCallback(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.captureNow();
    }
}
