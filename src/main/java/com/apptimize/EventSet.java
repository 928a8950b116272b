package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The event conditions of a {@link TargetingConfig}, read from and written to its JSON. */
class EventSet {
    /** JSON key, beside the config's own (hidden) keys and the variables'. */
    private static final String KEY = "1";

    private final List<Action> actions;

    private EventSet(List<Action> actions) {
        this.actions = Collections.unmodifiableList(actions);
    }

    static EventSet fromJson(JSONObject json, SessionManager session) {
        List<Action> actions = new ArrayList<Action>();
        JSONArray array = json.optJSONArray(KEY);
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                actions.add(Action.fromJson(array.getJSONObject(i), (SdkContext) session));
            }
        }
        return new EventSet(actions);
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
