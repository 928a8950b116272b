package com.apptimize;

import org.json.JSONObject;

/**
 * The properties that a complex property value carries beside its own JSON form.
 */
final class JsonProperties {
    // hidden key of the properties
    static final String KEY = "";

    private JsonProperties() {
    }

    static JSONObject extractProperties(JSONObject json) {
        return json.optJSONObject(KEY);
    }
}
