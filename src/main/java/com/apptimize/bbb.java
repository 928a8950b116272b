/*
 * Forwards a hooked call: the long binding is boxed, resolved to a method by
 * DexHookDispatcher.lookupMethod, and invoked on target with eight arguments through
 * DebugConfig.invokeHooked.
 */
package com.apptimize;

public class bbb {

    public static Object bbb(Object target, long binding, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
        return DebugConfig.invokeHooked(target, DexHookDispatcher.lookupMethod(Long.valueOf(binding)), arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }
}
