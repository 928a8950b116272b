package com.apptimize;

import java.lang.reflect.Method;

/**
 * Fires when the hooked probe method is called: hooking works.
 */
class ProbeHook extends MethodHandlerBase {
    @Override
    public void invoke(Method method, Object self, Object[] args) {
        DebugConfig.hooksInstalled = true;
    }
}
