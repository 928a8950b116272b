/*
 * Asks the current manager for the reader's variable as a Double and stores the number in the
 * shared reference, so the caller can read it after run returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the reader's number variable, or its default.
 */
class DoubleVariableTask extends BaseTask {
    final DoubleVariableReader outer;
    final AtomicReference<Double> ref;

    DoubleVariableTask(DoubleVariableReader reader, AtomicReference<Double> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        // With no manager, nothing is written and the reference keeps its prior value.
        if (manager == null) {
            return;
        }
        Object value = manager.getVariableValue(
                new ApptimizeVar<Object>(outer.varName, Double.class.getSimpleName(), outer.defaultValue, null));
        // A non-number result also leaves the reference unchanged.
        if (value instanceof Number) {
            ref.set(((Number) value).doubleValue());
        }
    }
}
