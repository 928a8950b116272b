/*
 * Collects name-to-method bindings for one owner and passes the map to a new SdkThreadInvoker on
 * build; add is another name for withMethod.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Binds names to methods of an owner for a {@link SdkThreadInvoker}.
 */
class SdkThreadInvokerBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    SdkThreadInvokerBuilder(Object owner) {
        this.owner = owner;
    }

    SdkThreadInvokerBuilder withMethod(String name, Method method) {
        // setAccessible lets the invoker call non-public methods; binding a name twice keeps the
        // later method.
        method.setAccessible(true);
        methods.put(name, method);
        return this;
    }

    SdkThreadInvokerBuilder add(String name, Method method) {
        return withMethod(name, method);
    }

    SdkThreadInvoker build(SdkContext.SdkThread thread) {
        // The invoker receives this builder's own map, not a copy.
        return new SdkThreadInvoker(owner, methods, thread);
    }
}
