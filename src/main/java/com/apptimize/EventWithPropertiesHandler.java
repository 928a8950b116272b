/*
 * Forwards an intercepted call's event name and map of string properties to the dispatcher as an
 * experiment event from the configured source. A null properties argument is replaced by an empty
 * map. A non-null map is passed on as is, not copied.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class EventWithPropertiesHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    final EventData source;

    EventWithPropertiesHandler(AnalyticsHooks manager, EventData source) {
        this.manager = manager;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        String eventKey = (String)args[0];
        Map<String,String> values = (Map<String,String>)args[1];
        if (values == null) {
            values = new HashMap<String, String>();
        }
        manager.dispatcher.sendExperimentEvent(eventKey, source, values);
    }
}
