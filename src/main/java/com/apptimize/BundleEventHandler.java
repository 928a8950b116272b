/*
 * Forwards an intercepted call, made with an event name and an optional Bundle, as an experiment
 * event, copying every Bundle entry into the attributes. A call with a null or empty name is
 * dropped without sending anything.
 */
package com.apptimize;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class BundleEventHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    final EventData source;

    BundleEventHandler(AnalyticsHooks manager, EventData source) {
        this.manager = manager;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        Map<String,Object> attrs = new HashMap<String, Object>();
        String eventKey = (String)args[0];
        if (TextUtils.isEmpty(eventKey)) {
            return;
        }
        // A null Bundle still sends the event, with an empty attribute map.
        if (args[1] != null) {
            Bundle bundle = (Bundle)args[1];
            for (String key : bundle.keySet()) {
                attrs.put(key, bundle.get(key));
            }
        }
        manager.dispatcher.sendExperimentEvent(eventKey, source, attrs);
    }
}
