/*
 * Runs methods registered by name on one owner, asynchronously, on the SDK thread. invoke looks
 * the method up at once and posts a task that calls it on the owner with the given arguments.
 * Access or invocation failures are logged under the name. post is the one-argument form.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Runs the named methods of an owner on the SDK thread.
 */
class SdkThreadInvoker {
    private static final String TAG = SdkThreadInvoker.class.getSimpleName();

    private final Object owner;
    private final Map<String, Method> methods;
    private final SdkContext.SdkThread thread;

    SdkThreadInvoker(Object owner, Map<String, Method> methods, SdkContext.SdkThread thread) {
        this.owner = owner;
        this.methods = methods;
        this.thread = thread;
    }

    /** Calls the named method with the arguments on the SDK thread. */
    void invoke(final String name, final Object... args) {
        // Looked up when invoke is called, not when the posted task runs.
        final Method method = methods.get(name);
        thread.post(new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(owner, args);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Logger.errorWithThrowable(TAG, name, e);
                }
            }
        });
    }

    void post(String name, Object arg) {
        // The single Object becomes the one argument, the same as invoke(name, arg).
        invoke(name, arg);
    }
}
