package com.apptimize;

class RefreshTask extends BaseTask {
    final ApptimizeCore outer;

    RefreshTask(ApptimizeCore core) {
        outer = core;
    }

    @Override
    public void run() {
        outer.refreshEnrollments();
    }
}
