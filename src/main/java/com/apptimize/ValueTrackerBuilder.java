package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds the names of replicated calls to the methods of a synced component that receive them,
 * and builds the {@link ValueTracker} that sends and receives them over a channel.
 */
class ValueTrackerBuilder {
    private final Stopwatch owner;
    private final Map<String, Method> receivers = new HashMap<String, Method>();

    ValueTrackerBuilder(Stopwatch owner) {
        this.owner = owner;
    }

    ValueTrackerBuilder register(String name, Method receiver) {
        receiver.setAccessible(true);
        receivers.put(name, receiver);
        return this;
    }

    ValueTrackerBuilder add(String name, Method receiver) {
        return register(name, receiver);
    }

    ValueTracker build(Object channel) {
        return new ValueTracker(owner, receivers, channel);
    }
}
