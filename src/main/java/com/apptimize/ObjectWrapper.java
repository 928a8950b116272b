package com.apptimize;

import org.json.JSONObject;

/**
 * A config value that stands for a chosen variant of a variant group rather than a plain value.
 */
class ObjectWrapper extends Flags {
    private final VariantEntry entry;

    ObjectWrapper(VariantEntry entry) {
        this.entry = entry;
    }

    VariantEntry getEntry() {
        return entry;
    }

    JSONObject toJson() {
        return ((Variant) entry).toJson();
    }
}
