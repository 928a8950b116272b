package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The variable conditions of a {@link TargetingConfig}, read from and written to its JSON. */
class VariableSet {
    /** JSON key, beside the config's own (hidden) keys. */
    private static final String KEY = "0";

    private final List<Action> actions;

    private VariableSet(List<Action> actions) {
        this.actions = Collections.unmodifiableList(actions);
    }

    static VariableSet fromJson(JSONObject json, SessionManager session) {
        List<Action> actions = new ArrayList<Action>();
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                actions.add(Action.fromJson(array.getJSONObject(i), (SdkContext) session));
            }
        }
        return new VariableSet(actions);
    }

    void writeTo(JSONObject json) {
        if (!actions.isEmpty()) {
            json.put(KEY, Action.toJsonArray(actions));
        }
    }

    List<Action> getActions() {
        return actions;
    }
}
