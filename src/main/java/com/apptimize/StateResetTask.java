package com.apptimize;

/**
 * Runs after a refresh of the enrollments: the state listeners are told of the new state.
 */
class StateResetTask extends BaseTask {
    final StateProvider outer;

    StateResetTask(StateProvider provider) {
        this.outer = provider;
    }

    @Override
    public void run() {
        outer.submitActionBatch();
    }
}
