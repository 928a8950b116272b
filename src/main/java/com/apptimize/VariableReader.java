/*
 * Looks up an ApptimizeVar through a VariableTask run by ApiCallThread.runAndWait; compute narrows
 * the return type of the raw DeferredValue to ApptimizeVar.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VariableReader extends DeferredValue {

    final ApptimizeVar apptimizeVar;

    VariableReader(final ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar compute() {
        // There is no initial value, so the result is null if the task stores nothing.
        AtomicReference<ApptimizeVar> ref = new AtomicReference<>();
        ApiCallThread.runAndWait(new VariableTask(this, ref));
        return ref.get();
    }

}
