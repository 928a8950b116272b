/*
 * Converts an intercepted call's JSON object argument into a String-to-String map and sends all of
 * it as one default-type event, without checking for keys that already exist. If the JSON
 * conversion fails, the error is logged and nothing is sent.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class EventMapHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    private static final String logTag = "".intern();

    EventMapHandler(AnalyticsHooks manager) {
        this.manager = manager;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        JSONObject eventsData = (JSONObject)args[0];
        try {
            Map<String, ?> data = JsonMaps.toMap(eventsData);
            Map<String, String> entries = DeviceIds.toTypedMap(data, String.class);
            manager.dispatcher.sendEvent(EventType.DEFAULT, entries);
        } catch (JSONException ex) {
            Logger.infoWithThrowable(AnalyticsHooks.TAG, logTag, ex);
        }
    }
}
