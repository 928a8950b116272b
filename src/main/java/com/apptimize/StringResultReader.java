/*
 * Produces a string by passing a StringResultTask to ApiCallThread.runAndWait, and gives null if
 * the task stores nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringResultReader extends DeferredValue<String> {
    @Override
    public String compute() {
        AtomicReference<String> ref = new AtomicReference<>(null);
        ApiCallThread.runAndWait(new StringResultTask(this, ref));
        return ref.get();
    }
}
