/*
 * Evaluates each flag's conditions against a state snapshot and swaps in the whole result map
 * under the store's lock. getFlags hands out a copy, so readers never see a later update.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The feature flags of the current config, each evaluated against the app's state.
 */
class FeatureFlagStore {
    private Map<String, Boolean> flags = new HashMap<String, Boolean>();

    synchronized void update(Map<String, List<Action>> definitions, StateSnapshot state) {
        Map<String, Boolean> evaluated = new HashMap<String, Boolean>();
        for (Map.Entry<String, List<Action>> definition : definitions.entrySet()) {
            // A flag is on only if every condition returns TRUE. A null or false result turns it
            // off and stops the loop, and an empty condition list leaves it on.
            boolean on = true;
            for (Action condition : definition.getValue()) {
                Boolean result = condition.evaluate(state);
                if (result == null || !result) {
                    on = false;
                    break;
                }
            }
            evaluated.put(definition.getKey(), on);
        }
        flags = evaluated;
    }

    synchronized Map<String, Boolean> getFlags() {
        return new HashMap<String, Boolean>(flags);
    }
}
