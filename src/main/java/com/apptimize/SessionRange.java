package com.apptimize;

import org.json.JSONArray;

/**
 * A range of session numbers, from start (included) to end (excluded), as a two-element JSON array.
 */
class SessionRange {
    private final int start;
    private final int end;

    SessionRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    static SessionRange fromJson(JSONArray json) {
        return new SessionRange(json.getInt(0), json.getInt(1));
    }

    JSONArray toJson() {
        JSONArray json = new JSONArray();
        json.put(start);
        json.put(end);
        return json;
    }

    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
