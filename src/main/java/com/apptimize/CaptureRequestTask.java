/*
 * When run, dispatches through the action dispatcher a TaskCallback built around this task, which
 * carries the capture controller.
 */
package com.apptimize;

class CaptureRequestTask extends BaseTask {

    final ScreenCaptureController controller;
    final ActionDispatcher scheduler;

    CaptureRequestTask(ScreenCaptureController controller, ActionDispatcher scheduler) {
        this.controller = controller;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.dispatch(new TaskCallback(this));
    }
}
