/*
 * Fetches a map from names to ApptimizeInstantUpdateOrWinnerInfo by giving
 * ApiCallThread.runAndWait an InstantUpdateMapTask built from this reader and its options.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class InstantUpdateMapReader extends DeferredValue<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {

    final ApptimizeOptions options;

    InstantUpdateMapReader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> compute() {
        // The reference starts as null, so the caller gets null rather than an empty map if the
        // task stores nothing.
        AtomicReference<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> ref = new AtomicReference<>(null);
        ApiCallThread.runAndWait(new InstantUpdateMapTask(this, ref));
        return ref.get();
    }
}
