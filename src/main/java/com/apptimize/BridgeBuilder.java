package com.apptimize;

import java.lang.reflect.Method;

/**
 * The {@link ValueTrackerBuilder} of {@link VariantManager}: binds the names of its replicated
 * calls to the methods that receive them.
 */
class BridgeBuilder extends ValueTrackerBuilder {

    BridgeBuilder(Stopwatch owner) {
        super(owner);
    }

    BridgeBuilder withMethod(String name, Method receiver) {
        register(name, receiver);
        return this;
    }
}
