package com.apptimize;

/**
 * Runs a scheduled capture of its {@link CaptureRequestTask} on the UI thread.
 */
class TaskCallback extends BaseTask {
    final CaptureRequestTask task;

    TaskCallback(CaptureRequestTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.controller.captureNow();
    }
}
