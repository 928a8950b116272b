package com.apptimize;

import org.json.JSONObject;

/** A criterion that feeds a fixed value from the config into the bucket hash. */
class AttributeCriterion extends Criterion {
    private final String value;

    AttributeCriterion(String value) {
        this.value = value;
    }

    String getValue() {
        return value;
    }

    @Override
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(VALUE_KEY, value);
        return json;
    }
}
