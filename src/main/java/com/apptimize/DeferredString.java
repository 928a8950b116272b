/*
 * Produces a string by passing a StringLookupTask to ApiCallThread.runAndWait and returning the
 * shared reference, which starts as null.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DeferredString extends DeferredValue<String> {
    @Override
    public String compute() {
        AtomicReference<String> ref = new AtomicReference<>(null);
        ApiCallThread.runAndWait(new StringLookupTask(this, ref));
        return ref.get();
    }
}
