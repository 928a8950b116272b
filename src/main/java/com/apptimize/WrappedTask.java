/*
 * Defers a task so that, when it runs, it goes through the dispatcher's runSynchronized instead of
 * running directly.
 */
package com.apptimize;

class WrappedTask extends BaseTask {

    final ActionDispatcher outer;
    final BaseTask task;

    WrappedTask(ActionDispatcher dispatcher, BaseTask task) {
        this.outer = dispatcher;
        this.task = task;
    }

    @Override
    public void run() {
        outer.runSynchronized(task);
    }
}
