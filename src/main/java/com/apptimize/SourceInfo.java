package com.apptimize;

import org.json.JSONObject;

/**
 * Where a manifest entry comes from: the id of the device that wrote it, and its value.
 */
class SourceInfo {
    private static final String[] keys = {"0", "1"};

    public final String id;
    private final String value;

    private SourceInfo(String id, String value) {
        this.id = id;
        this.value = value;
    }

    static SourceInfo fromJson(JSONObject json) {
        return new SourceInfo(json.getString(keys[0]), json.optString(keys[1], null));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(keys[0], id);
        json.put(keys[1], value);
        return json;
    }

    String getValue() {
        return value;
    }
}
