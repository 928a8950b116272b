/*
 * When run, fetches the manager's tests keyed by name and publishes the map through the
 * AtomicReference. If no manager is current, the reference is not touched.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the tests the user is in, by name.
 */
class TestInfoLookupTask extends BaseTask {
    final TestInfosSupplier outer;
    final AtomicReference<Map<String, ApptimizeTestInfo>> ref;

    TestInfoLookupTask(TestInfosSupplier reader, AtomicReference<Map<String, ApptimizeTestInfo>> ref) {
        this.outer = reader;
        this.ref = ref;
    }

    @Override
    public void run() {
        ApptimizeManager manager = ApptimizeManager.getCurrent();
        if (manager == null) {
            return;
        }
        ref.set(manager.getTests());
    }
}
