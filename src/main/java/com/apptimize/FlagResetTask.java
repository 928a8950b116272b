/*
 * Ensures the worker is initialized and then sets its flag to true, in that order.
 */
package com.apptimize;

class FlagResetTask extends BaseTask {
    final EventLogWorker outer;

    FlagResetTask(EventLogWorker queue) {
        outer = queue;
    }

    @Override
    public void run() {
        outer.ensureInitialized();
        outer.flag = true;
    }
}
