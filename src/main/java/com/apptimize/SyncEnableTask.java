package com.apptimize;

class SyncEnableTask extends BaseTask {
    final ReportScheduler outer;

    SyncEnableTask(ReportScheduler scheduler) {
        outer = scheduler;
    }

    @Override
    public void run() {
        outer.outer.setSyncEnabled(true);
    }
}
