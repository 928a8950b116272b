/*
 * When run, copies the named default attribute of the current manager into a reference the caller
 * shares.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the reader's attribute from the default scope.
 */
class AttributeTask extends BaseTask {
    final AttributeReader outer;
    final AtomicReference<Object> ref;

    AttributeTask(AttributeReader reader, AtomicReference<Object> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        // With no current manager, the reference keeps its earlier value.
        if (manager == null) {
            return;
        }
        ref.set(manager.getDefaultAttribute(outer.attributeName));
    }
}
