package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The attribute sets kept in storage (one record each), which targeting reads as cached attributes.
 */
class AttributeStore {
    private final JsonFileStore storage;

    AttributeStore(JsonFileStore storage) {
        this.storage = storage;
    }

    List<Map<String, Object>> getAll() {
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        for (JSONObject record : storage.readRecords()) {
            all.add(JsonMaps.<String, Object>toMap(record));
        }
        return all;
    }
}
