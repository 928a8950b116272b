/*
 * A task that stores the current ApptimizeManager's value for the reader's ApptimizeVar in the
 * shared reference; with no current manager, the reference is left unchanged.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the value of the reader's variable, or its default.
 */
class ObjectVariableTask extends BaseTask {
    final ObjectVariableReader outer;
    final AtomicReference<Object> ref;

    ObjectVariableTask(ObjectVariableReader reader, AtomicReference<Object> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        ref.set(manager.getVariableValue((ApptimizeVar<?>) outer.apptimizeVar));
    }
}
