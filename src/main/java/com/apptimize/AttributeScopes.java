package com.apptimize;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The attribute store of {@link VariantManager}: one map of attributes per scope ({@link EventType}).
 */
class AttributeScopes {
    private final Map<EventType, Map<String, Object>> scopes = new EnumMap<EventType, Map<String, Object>>(EventType.class);

    /**
     * Merges {@code attributes} into the scope {@code type}; a null value removes the attribute.
     * Returns whether the scope changed.
     */
    boolean record(EventType type, Map<String, Object> attributes) {
        Map<String, Object> scope = scopes.get(type);
        if (scope == null) {
            scope = new HashMap<String, Object>();
            scopes.put(type, scope);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            if (entry.getValue() == null) {
                if (scope.containsKey(entry.getKey())) {
                    scope.remove(entry.getKey());
                    changed = true;
                }
            } else if (!entry.getValue().equals(scope.put(entry.getKey(), entry.getValue()))) {
                changed = true;
            }
        }
        return changed;
    }

    /** Clears the scope {@code type}. */
    void clear(EventType type) {
        scopes.remove(type);
    }

    Map<String, Object> getByType(EventType type) {
        Map<String, Object> scope = scopes.get(type);
        if (scope == null) {
            return Collections.emptyMap();
        }
        return new HashMap<String, Object>(scope);
    }

    /** All attributes in one map; where scopes share a name, the later scope wins. */
    Map<String, Object> snapshot() {
        Map<String, Object> all = new HashMap<String, Object>();
        for (Map<String, Object> scope : scopes.values()) {
            all.putAll(scope);
        }
        return all;
    }

    Map<String, Object> getMatching(EntryPredicate predicate) {
        Map<String, Object> matching = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : snapshot().entrySet()) {
            if (predicate.matches(entry)) {
                matching.put(entry.getKey(), entry.getValue());
            }
        }
        return matching;
    }

    Object getValue(EventType type, String key) {
        Map<String, Object> scope = scopes.get(type);
        return scope == null ? null : scope.get(key);
    }

    /** Selects the attributes that targeting rules can compare: strings, numbers and booleans. */
    static EntryPredicate comparableValues() {
        return new EntryPredicate() {
            @Override
            public boolean matches(Map.Entry<String, Object> candidate) {
                Object value = candidate.getValue();
                return value instanceof String || value instanceof Number || value instanceof Boolean;
            }
        };
    }
}
