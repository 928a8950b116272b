/*
 * When run, copies the current manager's install id into the shared AtomicReference, where another
 * thread can read it afterwards. If no manager is current, the reference keeps its earlier value.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the install id of this SDK installation.
 */
class StringLookupTask extends BaseTask {
    final DeferredString outer;
    final AtomicReference<String> ref;

    StringLookupTask(DeferredString reader, AtomicReference<String> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        ref.set(manager.getInstallId());
    }
}
