/*
 * Keeps declared variables in one process-wide map from a name to the variables registered under
 * it, in first-registration order. Both methods lock on the class, and readers get fresh lists, so
 * later registrations do not change a list already handed out.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every variable the app has declared, by name.
 */
final class VariableRegistry {

    private static final Map<String, List<ApptimizeVar<?>>> variables = new LinkedHashMap<String, List<ApptimizeVar<?>>>();

    private VariableRegistry() {
    }

    static synchronized void register(String name, ApptimizeVar<?> variable) {
        List<ApptimizeVar<?>> list = variables.get(name);
        if (list == null) {
            list = new ArrayList<ApptimizeVar<?>>();
            variables.put(name, list);
        }
        // Nothing is filtered here: registering a name twice keeps both entries.
        list.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar<?>>> getVariables() {
        Map<String, List<ApptimizeVar<?>>> copy = new LinkedHashMap<String, List<ApptimizeVar<?>>>();
        for (Map.Entry<String, List<ApptimizeVar<?>>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar<?>>(entry.getValue()));
        }
        return copy;
    }
}
