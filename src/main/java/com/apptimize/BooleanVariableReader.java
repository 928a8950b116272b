/*
 * Reads the boolean variable called name, with the given options, by handing a BooleanVariableTask
 * to ApiCallThread.runAndWait and returning the flag afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVariableReader extends DeferredValue<Boolean> {

    final String name;
    final ApptimizeOptions options;

    BooleanVariableReader(final String name, final ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean compute() {
        // The flag starts false and is returned boxed from an AtomicBoolean, so the result is
        // never null and is false unless the task sets it.
        AtomicBoolean result = new AtomicBoolean(false);
        ApiCallThread.runAndWait(new BooleanVariableTask(this, result));
        return result.get();
    }

}
