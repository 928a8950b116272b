package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds names to methods of an owner for a {@link ScheduledTask}.
 */
class ScheduledTaskBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    ScheduledTaskBuilder(Object owner) {
        this.owner = owner;
    }

    ScheduledTaskBuilder withMethod(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    ScheduledTaskBuilder add(String name, Method method) {
        return withMethod(name, method);
    }

    ScheduledTask build(SdkContext.SdkThread thread) {
        return new ScheduledTask(owner, methods, thread);
    }
}
