/*
 * A task that asks the current ApptimizeManager for the reader's variable, typed as Integer with
 * the reader's default, and stores the result in the shared AtomicInteger.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the reader's integer variable, or its default.
 */
class IntegerVariableTask extends BaseTask {
    final IntegerVariableReader outer;
    final AtomicInteger ref;

    IntegerVariableTask(IntegerVariableReader reader, AtomicInteger ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        Object value = manager.getVariableValue(
                new ApptimizeVar<Object>(outer.varName, Integer.class.getSimpleName(), outer.defaultValue, null));
        // Only a Number result is stored, narrowed with intValue; a null or non-number result, or
        // no manager, leaves ref as it was.
        if (value instanceof Number) {
            ref.set(((Number) value).intValue());
        }
    }
}
