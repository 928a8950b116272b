package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Sees the instances of a hooked analytics class; the first instance of each class gets that class's hooks.
 */
class ObjectTracker {

    private final AnalyticsHooks manager;
    private final Set<Class<?>> trackedClasses = new HashSet<Class<?>>();

    ObjectTracker(AnalyticsHooks manager) {
        this.manager = manager;
    }

    synchronized void track(Object instance) {
        if (trackedClasses.add(instance.getClass())) {
            manager.hookInstanceClass(instance.getClass());
        }
    }
}
