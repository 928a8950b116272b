/*
 * Sends an intercepted call as an experiment event from the configured source, with its optional
 * second argument, a JSON object, converted to string properties.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventTrackHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    final EventData source;
    private static final String logTag = "".intern();

    EventTrackHandler(AnalyticsHooks manager, EventData source) {
        this.manager = manager;
        this.source = source;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        String eventKey = (String)args[0];
        Map<String,String> values = new HashMap<String, String>();
        // If the properties argument is null, or its JSON conversion fails, values stays an empty
        // map. The event is still sent in both cases, and a conversion failure is logged.
        if (args[1] != null) {
            try {
                values = JsonMaps.toProperties((JSONObject)args[1]);
            } catch (JSONException ex) {
                Logger.infoWithThrowable(AnalyticsHooks.TAG, logTag, ex);
            }
        }
        manager.dispatcher.sendExperimentEvent(eventKey, source, values);
    }
}
