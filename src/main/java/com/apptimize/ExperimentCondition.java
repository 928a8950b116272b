package com.apptimize;

import org.json.JSONObject;

/** Names a feature flag; its value is whether the flag is on (a Boolean). */
class ExperimentCondition extends Condition {
    private final SdkContext context;

    ExperimentCondition(String name, SdkContext context) {
        super(name);
        this.context = context;
    }

    @Override
    void writeJson(JSONObject json) {
        json.put(Action.strings[26], name);
    }

    @Override
    Object getValue(StateSnapshot snapshot) {
        return snapshot.getFlags().get(name);
    }
}
