package com.apptimize;

import org.json.JSONObject;

/**
 * Names a URL template of the config; the records fetched from the URL built from it are the
 * value (a list of maps).
 */
class KeyCondition extends Condition {

    KeyCondition(String key) {
        super(key);
    }

    String getKey() {
        return name;
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(Action.strings[29], name);
    }

    @Override
    Object getValue(StateSnapshot snapshot) {
        return snapshot.getRecords();
    }
}
