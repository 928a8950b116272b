/*
 * Handles an intercepted call whose first argument is a JSON object of attributes. The object is
 * turned into a map and then, by DeviceIds.toTypedMap, into a String-to-String map. Only keys
 * absent from the dispatcher's current default-type attributes are sent, each as its own event. A
 * JSONException from the conversion or from a send is logged, not propagated.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AttributeMergeHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    private static final String logTag = "".intern();

    AttributeMergeHandler(AnalyticsHooks manager) {
        this.manager = manager;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        JSONObject eventsData = (JSONObject)args[0];
        try {
            Map<String, ?> data = JsonMaps.toMap(eventsData);
            Map<String, String> entries = DeviceIds.toTypedMap(data, String.class);
            Map<String,String> existing = manager.dispatcher.getAttributes(EventType.DEFAULT);
            // only set keys that are not present yet
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                try {
                    if (!existing.containsKey(entry.getKey())) {
                        manager.dispatcher.sendEvent(EventType.DEFAULT, entry.getKey(), entry.getValue());
                    }
                } catch (JSONException ex) {
                    throw ex;
                }
            }
        } catch (JSONException ex) {
            Logger.infoWithThrowable(AnalyticsHooks.TAG, logTag, ex);
        }
    }
}
