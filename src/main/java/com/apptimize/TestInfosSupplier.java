/*
 * Fetches ApptimizeTestInfo values keyed by string through a TestInfoLookupTask that
 * ApiCallThread.runAndWait runs, and that task can reach these options.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class TestInfosSupplier extends DeferredValue<Map<String, ApptimizeTestInfo>> {

    final ApptimizeOptions options;

    TestInfosSupplier(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeTestInfo> compute() {
        // The reference starts as null, so null means no map was stored.
        AtomicReference<Map<String, ApptimizeTestInfo>> ref = new AtomicReference<>(null);
        ApiCallThread.runAndWait(new TestInfoLookupTask(this, ref));
        return ref.get();
    }
}
