/*
 * Converts between org.json values and plain Java maps and lists in both directions, all the way
 * down, and compares values after such conversion. fromJsonValue is the shared inward step: JSON
 * null becomes null, a JSONObject a HashMap, a JSONArray an ArrayList, and Maps and Collections
 * are copied with their values converted. toJsonValue is the outward step. Top-level numbers are
 * compared by double value.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class JsonMaps {

    private JsonMaps() {
    }

    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> toMap(JSONObject object) {
        Map<Object, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJsonValue(object.opt(key)));
        }
        // The cast is unchecked: keys are Strings and values are whatever fromJsonValue produced,
        // so K and V must be chosen to match.
        return (Map<K, V>) map;
    }

    static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJsonValue(array.opt(i)));
        }
        return list;
    }

    static JSONObject toJson(Map<?, ?> map) throws JSONException {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys are turned to text with String.valueOf, so a null key becomes "null", and keys
            // 1 and "1" map to the same name, the later entry winning.
            object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
        }
        return object;
    }

    static JSONArray toJsonArray(Collection<?> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : list) {
            array.put(toJsonValue(item));
        }
        return array;
    }

    static Map<String, String> toStringMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // JSON null maps to a real null; any other value, nested objects included, maps to its
            // string form.
            map.put(key, object.isNull(key) ? null : String.valueOf(object.opt(key)));
        }
        return map;
    }

    static Map<String, String> toProperties(JSONObject object) throws JSONException {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            // Every value becomes text: nested objects and arrays give their JSON text, and JSON
            // null gives the text null.
            map.put(key, value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL
                    ? value.toString() : String.valueOf(value));
        }
        return map;
    }

    /** Turns JSON objects and arrays, and maps and lists holding them, into plain maps and lists. */
    @SuppressWarnings("unchecked")
    static <K, V> Map<K, V> normalize(Object json) {
        // Throws ClassCastException unless the input converts to a map, such as a JSONObject or a
        // Map; null or JSON null gives null.
        return (Map<K, V>) fromJsonValue(json);
    }

    static boolean valuesEqual(Object a, Object b) {
        // Both sides are converted first, so a JSONObject and a HashMap with equal contents
        // compare equal; inside maps or lists, numbers still compare by equals, so Integer 1 and
        // Long 1 differ there.
        return equal(fromJsonValue(a), fromJsonValue(b));
    }

    static boolean equal(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            // Example: Integer 1 and Double 1.0 both give 1.0 and match.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a.equals(b);
    }

    private static Object fromJsonValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), fromJsonValue(entry.getValue()));
            }
            return map;
        }
        // Checked after Map, so a Map isn't taken as a Collection; any Collection, a Set included,
        // comes back as a list in its iteration order.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                list.add(fromJsonValue(item));
            }
            return list;
        }
        // Strings, numbers, booleans and other objects pass through unchanged.
        return value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value == null) {
            // null becomes JSONObject.NULL so that JSONObject.put keeps the key instead of
            // removing it.
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            return toJson((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return toJsonArray((Collection<?>) value);
        }
        return value;
    }
}
