/*
 * A task that stores the current ApptimizeManager's getEventsByTime map in the shared reference;
 * with no current manager, the reference keeps whatever it already held.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the enrollment data of each experiment, by experiment id.
 */
class NestedMapTask extends BaseTask {
    final NestedMapReader outer;
    final AtomicReference<Map<Long, Map<String, Object>>> ref;

    NestedMapTask(NestedMapReader reader, AtomicReference<Map<Long, Map<String, Object>>> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        ref.set(manager.getEventsByTime());
    }
}
