package com.apptimize;

class FlagResetTask extends BaseTask {
    final ActionQueue outer;

    FlagResetTask(ActionQueue queue) {
        outer = queue;
    }

    @Override
    public void run() {
        outer.ensureInitialized();
        outer.flag = true;
    }
}
