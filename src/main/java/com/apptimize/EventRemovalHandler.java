/*
 * Sends the intercepted call's first argument as a default-type event key with a null value, so no
 * value goes with the key.
 */
package com.apptimize;

import java.lang.reflect.Method;

class EventRemovalHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;

    EventRemovalHandler(AnalyticsHooks manager) {
        this.manager = manager;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        String eventKey = (String)args[0];
        manager.dispatcher.sendEvent(EventType.DEFAULT, eventKey, null);
    }
}
