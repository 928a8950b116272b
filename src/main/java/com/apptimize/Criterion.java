package com.apptimize;

import org.json.JSONObject;

/**
 * One input of a {@link TargetingConfig}'s bucket hash: either a fixed attribute value
 * ({@link AttributeCriterion}) or the device's own hash input ({@link HashCriterion}).
 */
abstract class Criterion {
    /** JSON key of an attribute criterion's value, apart from a {@link Rule}'s: the config reads both from one array. */
    static final String VALUE_KEY = "2";

    static Criterion fromJson(JSONObject json) {
        String value = json.optString(VALUE_KEY, null);
        if (value != null) {
            return new AttributeCriterion(value);
        }
        return new HashCriterion();
    }

    abstract JSONObject toJson();

    @Override
    public String toString() {
        return toJson().toString();
    }
}
