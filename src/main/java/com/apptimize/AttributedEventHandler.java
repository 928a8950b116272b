/*
 * Turns an intercepted call's positional arguments into an experiment event named
 * standardEventName from the configured source. The argument just after the named ones, when
 * present and non-null, supplies extra attributes. Each non-null argument whose attrKeys slot is
 * non-null is then stored under that key, replacing a same-named entry from the map.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class AttributedEventHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    final String[] attrKeys;
    final String standardEventName;
    final EventData source;

    AttributedEventHandler(AnalyticsHooks manager, String[] attrKeys, String standardEventName, EventData source) {
        this.manager = manager;
        this.attrKeys = attrKeys;
        this.standardEventName = standardEventName;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        Map<String,Object> attrMap = new HashMap<String, Object>();
        // grab eventMap
        if (args.length > attrKeys.length && args[attrKeys.length] != null) {
            //noinspection unchecked
            attrMap.putAll((Map<String, Object>)args[attrKeys.length]);
        }
        // take all parameters of this API to add as attributes and add them
        for (int i = 0; i < attrKeys.length; i++) {
            Object attrValue = args[i];
            if (attrValue != null && attrKeys[i] != null) {
                attrMap.put(attrKeys[i], attrValue);
            }
        }
        manager.dispatcher.sendExperimentEvent(standardEventName, source, attrMap);
    }
}
