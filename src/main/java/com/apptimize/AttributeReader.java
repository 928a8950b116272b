/*
 * Fetches the value for attributeName by passing an AttributeTask to ApiCallThread.runAndWait and
 * then returning whatever the shared reference holds.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeReader extends DeferredValue<Object> {

    final String attributeName;

    AttributeReader(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public Object compute() {
        // The reference starts as null, so null is returned if the task stores nothing.
        AtomicReference<Object> ref = new AtomicReference<>(null);
        ApiCallThread.runAndWait(new AttributeTask(this, ref));
        return ref.get();
    }

}
