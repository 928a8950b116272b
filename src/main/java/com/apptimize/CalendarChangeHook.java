package com.apptimize;

import java.lang.reflect.Method;

/**
 * Fires when the hooked calendar-change method is called: calls of framework methods reach the hooks.
 */
class CalendarChangeHook extends MethodHandlerBase {
    @Override
    public void invoke(Method method, Object self, Object[] args) {
        DebugConfig.gcHooked = true;
    }
}
