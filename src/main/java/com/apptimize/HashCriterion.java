package com.apptimize;

import org.json.JSONObject;

/** A criterion that feeds the salt, or else the device's bucket value, into the bucket hash. */
class HashCriterion extends Criterion {

    @Override
    JSONObject toJson() {
        return new JSONObject();
    }
}
