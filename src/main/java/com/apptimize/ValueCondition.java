package com.apptimize;

import org.json.JSONObject;

/** Names a value the device reports about itself (such as a version); strings compare as versions. */
class ValueCondition extends Condition {

    ValueCondition(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(Action.strings[27], name);
    }

    @Override
    Object getValue(StateSnapshot snapshot) {
        return snapshot.getValues().get(name);
    }

    @Override
    boolean comparesAsVersion(StateSnapshot snapshot) {
        return snapshot.getValues().get(name) instanceof String;
    }
}
