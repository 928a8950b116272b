/*
 * Sends an intercepted call as an experiment event, using its second argument as the attribute
 * map. When its third argument is non-null, that argument is added under extraValueKey.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class EventWithExtraHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    final String extraValueKey;
    final EventData source;
    

    EventWithExtraHandler(AnalyticsHooks manager, String extraValueKey, EventData source) {
        this.manager = manager;
        this.extraValueKey = extraValueKey;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        String eventKey = (String)args[0];
        Map<String,Object> values = (Map<String,Object>)args[1];
        if (values == null) {
            values = new HashMap<String, Object>();
        }
        if (args[2] != null) {
            // Copies the map before adding, so the caller's map is not modified. A null map has
            // already been replaced by a fresh one.
            values = new HashMap<String, Object>(values);
            values.put(extraValueKey, args[2]);
        }
        manager.dispatcher.sendExperimentEvent(eventKey, source, values);
    }
}
