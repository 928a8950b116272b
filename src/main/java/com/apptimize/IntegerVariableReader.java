/*
 * Reads the int variable varName, with the given options, through an IntegerVariableTask run by
 * ApiCallThread.runAndWait.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

final class IntegerVariableReader extends DeferredValue<Integer> {

    final int defaultValue;
    final String varName;
    final ApptimizeOptions options;

    IntegerVariableReader(final int defaultValue,
                          final String varName,
                          final ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Integer compute() {
        // The AtomicInteger is seeded with defaultValue, and its int is boxed on return, so the
        // result is never null and equals the default unless the task changes it.
        AtomicInteger ref = new AtomicInteger(defaultValue);
        ApiCallThread.runAndWait(new IntegerVariableTask(this, ref));
        return ref.get();
    }
}
