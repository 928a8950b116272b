package com.apptimize;

import java.lang.reflect.Method;

/**
 * Fires when the hooked calendar-field method is called from inside the framework: calls between
 * framework methods reach the hooks too.
 */
class CalendarFieldHook extends MethodHandlerBase {
    @Override
    public void invoke(Method method, Object self, Object[] args) {
        DebugConfig.gcHooked = true;
        DebugConfig.gcEnabled = true;
    }
}
