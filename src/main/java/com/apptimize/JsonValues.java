package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON values into the Java values attributes are compared as.
 */
final class JsonValues {

    private JsonValues() {
    }

    /** @return the value as a Java value, whole numbers as Long and other numbers as Double */
    static Object normalize(Object value) {
        Object javaValue = toJavaValue(value);
        if (javaValue instanceof Integer || javaValue instanceof Short || javaValue instanceof Byte) {
            return ((Number) javaValue).longValue();
        }
        if (javaValue instanceof Float) {
            return ((Number) javaValue).doubleValue();
        }
        return javaValue;
    }

    /** @return JSON null as null, a JSON object as a Map and a JSON array as a List, all the way down */
    static Object toJavaValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> it = object.keys(); it.hasNext();) {
                String key = it.next();
                map.put(key, toJavaValue(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJavaValue(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
