/*
 * Runs as a queued task that calls each callback in the batch owner's stateListeners, in iteration
 * order.
 */
package com.apptimize;

class ActionRunTask extends BaseTask {

    final ActionBatch outer;

    ActionRunTask(ActionBatch batch) {
        outer = batch;
    }

    @Override
    public void run() {
        for (Callback c: outer.outer.stateListeners) {
            c.invoke();
        }
    }
}
