package com.apptimize;

import org.json.JSONObject;

/**
 * One visual change of the config, as distributed along a component path, together with the
 * participation event sent when it is applied.
 */
class ChangeRecord {
    private final JSONObject change;
    private final JSONObject event;

    ChangeRecord(JSONObject change, JSONObject event) {
        this.change = change;
        this.event = event;
    }

    JSONObject getChange() {
        return change;
    }

    JSONObject getEvent() {
        return event;
    }

    /** The change as the config gave it, for the debug log. */
    String describe() {
        return change.toString();
    }
}
