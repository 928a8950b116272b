package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value the config serves: a plain value ({@link BaseValue}), a code-block choice ({@link TestRecord}),
 * an experiment's variable ({@link ExperimentValue}) or a chosen variant ({@link ObjectWrapper}).
 * Also builds and formats the keys values are served under.
 */
abstract class Flags {

    /** Opaque guard: 0 on the normal path. */
    static int state = 0;

    /** @return the key of a value: the kind's prefix, the scope when there is one, and the name */
    static String buildKey(String prefix, String scope, String name) {
        StringBuilder key = new StringBuilder(prefix);
        if (scope != null) {
            key.append(scope);
        }
        return key.append(name).toString();
    }

    /** @return the label quoted for a log line */
    static String formatLabel(String label) {
        return JSONObject.quote(label);
    }

    /** @return the name quoted for a log line */
    static String formatName(String name) {
        return JSONObject.quote(name);
    }

    /**
     * Reads a value as the values' {@code toJson()} write it; a value without the default marker is a chosen variant.
     * A value that cannot be read is reported as a parse error and its JSONException thrown.
     */
    static Flags parse(JSONObject json, SdkContext sdkContext) {
        try {
            if (!json.has(key(2))) {
                return new ObjectWrapper(Variant.fromJson(json));
            }
            String type = json.optString(key(0), null);
            Object value = fromJsonValue(json.opt(key(1)));
            boolean usingDefault = json.getBoolean(key(2));
            if (json.has(key(3))) {
                return new TestRecord(json.getString(key(3)), json.optString(key(4), null), usingDefault, type, value);
            }
            if (json.has(key(5))) {
                return new ExperimentValue(type, value, usingDefault, json.getString(key(5)));
            }
            return new BaseValue(type, value, usingDefault);
        } catch (JSONException e) {
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
            throw e;
        }
    }

    static String key(int index) {
        return Integer.toString(index);
    }

    private static Object fromJsonValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return JsonMaps.toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return JsonMaps.toList((JSONArray) value);
        }
        return value;
    }
}
