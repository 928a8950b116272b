package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Builds the attribute maps that describe a view in its chain, and checks attribute maps read from JSON.
 */
final class InfoFactory {

    // key of the class, as in the components of ReflectionUtil
    private static final String classKey = "1";

    private InfoFactory() {
    }

    /** @return the attributes of a view: its class and its index under the given key */
    static AttributeMap create(Class<?> viewClass, String indexKey, Integer index) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(indexKey, index);
        values.put(classKey, viewClass.getName());
        return new AttributeMap(values);
    }

    /** Throws JSONException when a value is not one an attribute can have. */
    static void validate(Map<String, Object> values) {
        for (Object value : values.values()) {
            if (!isAttributeValue(value)) {
                throw new JSONException(String.valueOf(value));
            }
        }
    }

    private static boolean isAttributeValue(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return true;
        }
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (!isAttributeValue(item)) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Map) {
            for (Object item : ((Map<?, ?>) value).values()) {
                if (!isAttributeValue(item)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
