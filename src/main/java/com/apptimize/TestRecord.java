package com.apptimize;

import org.json.JSONObject;

/**
 * The config's choice for a code-block test: the name of the variant's method to run.
 */
class TestRecord extends BaseValue {
    private final String methodName;
    private final String label;

    TestRecord(String methodName, String label, boolean usingDefault, String type, Object value) {
        super(type, value, usingDefault);
        this.methodName = methodName;
        this.label = label;
    }

    String getMethodName() {
        return methodName;
    }

    @Override
    JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put(Flags.key(3), methodName);
        json.putOpt(Flags.key(4), label);
        return json;
    }
}
