package com.apptimize;

import org.json.JSONObject;

/**
 * The properties that a complex property value carries beside its own JSON form.
 */
final class JsonProperties {
    // key of the properties, beside the converter's own (hidden) keys
    static final String KEY = "0";

    private JsonProperties() {
    }

    static JSONObject extractProperties(JSONObject json) {
        return json.optJSONObject(KEY);
    }
}
