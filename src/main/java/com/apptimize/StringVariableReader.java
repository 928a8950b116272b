/*
 * Reads the string variable varName, with the given options, through a StringVariableTask run by
 * ApiCallThread.runAndWait.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVariableReader extends DeferredValue<String> {

    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVariableReader(final String defaultValue,
                         final String varName,
                         final ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String compute() {
        // The reference is seeded with defaultValue, so the default comes back unless the task
        // stores another string, and it may be null.
        AtomicReference<String> ref = new AtomicReference<>(defaultValue);
        ApiCallThread.runAndWait(new StringVariableTask(this, ref));
        return ref.get();
    }
}
