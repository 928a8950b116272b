package com.apptimize;

class SchedulerTask extends BaseTask {

    final SessionController controller;
    final ActionDispatcher scheduler;

    SchedulerTask(SessionController controller, ActionDispatcher scheduler) {
        this.controller = controller;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        scheduler.dispatch(new TaskCallback(this));
    }
}
