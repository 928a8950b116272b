package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A snapshot of listeners taken before they are notified.
 */
class ObserverList<T> extends ArrayList<T> {
    private ObserverList(Collection<T> items) {
        super(items);
        removeIf(java.util.Objects::isNull);
    }

    static <T> ObserverList<T> copyOf(Collection<T> items) {
        return new ObserverList<T>(items);
    }
}
