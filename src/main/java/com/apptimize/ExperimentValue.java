package com.apptimize;

import org.json.JSONObject;

/**
 * A variable's value that belongs to an experiment: its value and the experiment's name.
 */
class ExperimentValue extends BaseValue {
    private final String experimentName;

    ExperimentValue(String type, Object value, boolean usingDefault, String experimentName) {
        super(type, value, usingDefault);
        this.experimentName = experimentName;
    }

    String getExperimentName() {
        return experimentName;
    }

    @Override
    JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put(Flags.key(5), experimentName);
        return json;
    }
}
