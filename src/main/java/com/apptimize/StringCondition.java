package com.apptimize;

import org.json.JSONObject;

/** Names an attribute of any scope; its string value is compared as text. */
class StringCondition extends Condition {

    StringCondition(String name) {
        super(name);
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(Action.strings[38], name);
    }

    @Override
    Object getValue(StateSnapshot snapshot) {
        return snapshot.getExtras().get(name);
    }
}
