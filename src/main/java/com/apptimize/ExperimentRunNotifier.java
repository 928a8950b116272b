/*
 * Holds a listener, a variant and a first-run flag until the task runs. It then calls the listener
 * once with the variant's experiment name, the variant's name and the flag.
 */
package com.apptimize;

/**
 * Helper to defer invocations of Apptimize.OnExperimentRunListener to the task
 * queue.
 */
class ExperimentRunNotifier extends BaseTask {

    final StateProvider outer;
    final Apptimize.OnExperimentRunListener listener;
    final AbVariant abVariant;
    /**
     * Passed through unchanged as the third argument of onExperimentRun.
     */
    final boolean firstRun;

    ExperimentRunNotifier(StateProvider core, Apptimize.OnExperimentRunListener runListener, AbVariant variant, boolean isFirstRun) {
        outer = core;
        listener = runListener;
        abVariant = variant;
        firstRun = isFirstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }
}
