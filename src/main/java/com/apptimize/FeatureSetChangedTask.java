/*
 * When run, calls onVariantChanged on each of the manager's listeners in the list's order, passing
 * the previous and current states and the reason. An exception from one listener stops the
 * remaining ones.
 */
package com.apptimize;

/**
 * Tells the session listeners, on the main thread, that the applied state changed.
 */
class FeatureSetChangedTask extends BaseTask {
    final ExperimentConfigManager outer;
    final FeatureSet previous;
    final FeatureSet current;
    final ChangeReason reason;

    FeatureSetChangedTask(ExperimentConfigManager manager, FeatureSet previous, FeatureSet current, ChangeReason reason) {
        this.outer = manager;
        this.previous = previous;
        this.current = current;
        this.reason = reason;
    }

    @Override
    public void run() {
        for (SessionListener listener : outer.listeners) {
            listener.onVariantChanged(previous, current, reason);
        }
    }
}
