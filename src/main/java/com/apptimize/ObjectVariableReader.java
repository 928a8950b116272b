/*
 * Reads the value of apptimizeVar, with the given options, through an ObjectVariableTask run by
 * ApiCallThread.runAndWait. It extends raw DeferredValue, so compute returns a plain Object.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class ObjectVariableReader extends DeferredValue {

    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    ObjectVariableReader(final Object defaultValue,
                         final ApptimizeVar apptimizeVar,
                         final ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object compute() {
        // The reference is seeded with defaultValue, which is returned if the task leaves it
        // unchanged, so a null default can give a null result.
        AtomicReference<Object> ref = new AtomicReference<>(defaultValue);
        ApiCallThread.runAndWait(new ObjectVariableTask(this, ref));
        return ref.get();
    }
}
