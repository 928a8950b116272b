package com.apptimize;

import java.lang.reflect.Method;

/**
 * The hook on a property setter: when the app calls it, the view's node re-applies its change.
 */
class MethodCallback extends MethodHandlerBase {
    private final ComponentBinder handler;
    private final Binding<?, ?, ?> binding;
    private final Method method;

    MethodCallback(ComponentBinder handler, Binding<?, ?, ?> binding, Method method) {
        this.handler = handler;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void invoke(Method called, Object self, Object[] args) {
        handler.onPropertySet(self, binding, method);
    }
}
