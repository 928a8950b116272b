package com.apptimize;

import java.lang.reflect.Method;

/**
 * A handler of hooked calls, registered with {@link DebugConfig} for the methods it watches.
 */
abstract class MethodHandlerBase {
    static int flowGuard;
    static int loopGuard;

    /** Handles a call of a hooked method with its receiver and arguments. */
    public abstract void invoke(Method method, Object self, Object[] args);

    /** Called by the dispatch; the original return value is only passed through. */
    void handle(Method method, Object receiver, Object[] args, Object originalReturn) {
        invoke(method, receiver, args);
    }
}
