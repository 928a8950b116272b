package com.apptimize;

import org.json.JSONObject;

/**
 * A config value that stands for a chosen variant of a variant group rather than a plain value.
 */
class ObjectWrapper extends Flags {
    private final EventType2Entry entry;

    ObjectWrapper(EventType2Entry entry) {
        this.entry = entry;
    }

    EventType2Entry getEntry() {
        return entry;
    }

    JSONObject toJson() {
        return ((Variant2) entry).toJson();
    }
}
