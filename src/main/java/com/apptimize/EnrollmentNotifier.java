/*
 * Buffers enrollment entries, each a test info paired with a participation flag, and later
 * delivers the participating ones to the app's listener. publish may be called at any time.
 * notifyListeners does nothing until start has been called, and each call drains the buffer, so a
 * drained entry is never delivered twice.
 */
package com.apptimize;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects the enrollments found while a test runs and, once started, tells the app's
 * enrollment listener of the ones in which the user took part.
 */
class EnrollmentNotifier {
    final StateProvider outer;
    /**
     * Insertion-ordered, so listener calls follow publish order. An entry equal to one already
     * pending is not added again.
     */
    private final Set<Map.Entry<ApptimizeTestInfo, Boolean>> pending = new LinkedHashSet<Map.Entry<ApptimizeTestInfo, Boolean>>();
    private boolean started;

    EnrollmentNotifier(StateProvider provider) {
        this.outer = provider;
    }

    static Map.Entry<ApptimizeTestInfo, Boolean> buildEntry(ApptimizeTestInfo info, Boolean participated) {
        return new AbstractMap.SimpleImmutableEntry<ApptimizeTestInfo, Boolean>(info, participated);
    }

    synchronized void start() {
        started = true;
    }

    synchronized void publish(Set entries) {
        for (Object entry : entries) {
            pending.add((Map.Entry<ApptimizeTestInfo, Boolean>) entry);
        }
    }

    void notifyListeners() {
        Set<Map.Entry<ApptimizeTestInfo, Boolean>> entries;
        synchronized (this) {
            if (!started) {
                return;
            }
            // The buffer is copied and cleared under the lock, then delivered outside it, so
            // publish is not blocked during delivery. Entries drained while no listener is set are
            // lost.
            entries = new LinkedHashSet<Map.Entry<ApptimizeTestInfo, Boolean>>(pending);
            pending.clear();
        }
        Apptimize.OnTestEnrollmentChangedListener listener = StateProvider.getEnrollmentListener(outer);
        if (listener == null) {
            return;
        }
        for (Map.Entry<ApptimizeTestInfo, Boolean> entry : entries) {
            // Entries with a false flag are drained but never delivered.
            if (entry.getValue()) {
                Guard.runOnMainThread(new EnrolledNotifier(outer, listener, entry.getKey()));
            }
        }
    }
}
