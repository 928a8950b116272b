/*
 * Captures one intercepted call (the Method, its receiver, its arguments and the value the
 * original call returned) so it can be run later as a Callable.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * One hooked call, dispatched to its replacement or handlers when run.
 */
class HookedCall implements Callable<Object> {
    final Method method;
    final Object receiver;
    final Object[] args;
    final Object originalReturn;

    HookedCall(Method method, Object receiver, Object[] args, Object originalReturn) {
        this.method = method;
        this.receiver = receiver;
        this.args = args;
        this.originalReturn = originalReturn;
    }

    @Override
    public Object call() {
        // The arguments go in the order receiver, method, original return, args, which differs
        // from the constructor's order; the call returns whatever dispatchHooked returns.
        return DebugConfig.dispatchHooked(receiver, method, originalReturn, args);
    }
}
