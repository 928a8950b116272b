/*
 * Reads the double variable varName, with the given options, through a DoubleVariableTask run by
 * ApiCallThread.runAndWait, and returns the value held afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVariableReader extends DeferredValue<Double> {

    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;

    DoubleVariableReader(final double defaultValue,
                         final String varName,
                         final ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double compute() {
        // The reference is seeded with defaultValue, so the default is returned whenever the task
        // leaves it unchanged.
        AtomicReference<Double> ref = new AtomicReference<>(defaultValue);
        ApiCallThread.runAndWait(new DoubleVariableTask(this, ref));
        return ref.get();
    }
}
