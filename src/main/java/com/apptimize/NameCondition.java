package com.apptimize;

import org.json.JSONObject;

/** Names a group of the snapshot; its value is the set of the group's members. */
class NameCondition extends Condition {

    NameCondition(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(Action.strings[37], name);
    }

    @Override
    Object getValue(StateSnapshot snapshot) {
        return snapshot.getGroups().get(name);
    }
}
