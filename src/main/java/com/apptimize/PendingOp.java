package com.apptimize;

import org.json.JSONObject;

/**
 * An event of a visual change that is sent when its view pauses or resumes, by kind.
 */
class PendingOp {
    private final String kind;
    private final JSONObject payload;

    PendingOp(String kind, JSONObject payload) {
        this.kind = kind;
        this.payload = payload;
    }

    String getKind() {
        return kind;
    }

    JSONObject getPayload() {
        return payload;
    }
}
