/*
 * Records a string key/value pair from an intercepted call in a map kept for each receiver, stored
 * in the shared properties map under the receiver object.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class NestedPropertyHandler extends MethodHandlerBase {
    final AnalyticsHooks manager;
    final Map properties;

    NestedPropertyHandler(AnalyticsHooks manager, Map properties) {
        this.manager = manager;
        this.properties = properties;
    }

    @Override
    public void invoke(Method method, Object self, Object[] args) {
        // Creates the receiver's map on its first call. A later call with the same key overwrites
        // the earlier value.
        if (!properties.containsKey(self)) {
            properties.put(self, new HashMap<String,String>());
        }
        @SuppressWarnings("unchecked")
        Map<String,String> selfMap = (Map<String,String>) properties.get(self);
        selfMap.put((String)args[0], (String)args[1]);
    }
}
