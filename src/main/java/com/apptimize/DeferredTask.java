/*
 * A task that, when run, hands its wrapped task to the dispatcher it was built with.
 */
package com.apptimize;

class DeferredTask extends BaseTask {

    final ActionDispatcher outer;
    final BaseTask task;

    DeferredTask(ActionDispatcher dispatcher, BaseTask task) {
        this.outer = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        outer.dispatch(task);
    }
}
