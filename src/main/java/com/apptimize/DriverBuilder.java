package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * The {@link ValueTrackerBuilder} of {@link SyncSession}: binds its replicated calls and builds the
 * tracker that sends them on the given executor.
 */
class DriverBuilder extends ValueTrackerBuilder {

    DriverBuilder(Stopwatch owner) {
        super(owner);
    }

    DriverBuilder withMethod(String name, Method method) {
        register(name, method);
        return this;
    }

    ValueTracker withExecutor(Executor executor) {
        return build(executor);
    }
}
