/*
 * Fetches a map keyed by Long whose values are string-keyed maps by passing a NestedMapTask to
 * ApiCallThread.runAndWait.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class NestedMapReader extends DeferredValue<Map<Long, Map<String, Object>>> {

    final ApptimizeOptions options;

    NestedMapReader(final ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> compute() {
        // The reference starts as null, so null is returned if the task stores no map.
        AtomicReference<Map<Long, Map<String, Object>>> ref = new AtomicReference<>(null);
        ApiCallThread.runAndWait(new NestedMapTask(this, ref));
        return ref.get();
    }

}
