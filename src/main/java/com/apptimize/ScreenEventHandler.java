/*
 * Puts an intercepted call's screen-name argument into a one-entry map and sends it as an
 * experiment event with EventData.DEFAULT as the source. The event name and attribute key come
 * from the names table.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ScreenEventHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    private static final String[] names = 
	{"",
	""};

    ScreenEventHandler(AnalyticsHooks manager) {
        this.manager = manager;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        String screenName = (String) args[0];
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put(names[0], screenName);
        manager.dispatcher.sendExperimentEvent(names[1], EventData.DEFAULT, eventMap);
    }
}
