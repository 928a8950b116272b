package com.apptimize;

import org.json.JSONObject;

/**
 * A value the config serves for a variable or a code block: its type, the value, and
 * whether it is the code's default.
 */
class BaseValue extends Flags {
    private final String type;
    private final Object value;
    private final boolean usingDefault;

    BaseValue(String type, Object value, boolean usingDefault) {
        this.type = type;
        this.value = value;
        this.usingDefault = usingDefault;
    }

    String getType() {
        return type;
    }

    boolean isUsingDefault() {
        return usingDefault;
    }

    Object getValue() {
        return value;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(Integer.toString(0), type);
        json.put(Integer.toString(1), value == null ? JSONObject.NULL : value);
        json.put(Integer.toString(2), usingDefault);
        return json;
    }

    // values read back from storage are copies: they are equal when their JSON is
    @Override
    public boolean equals(Object other) {
        return other instanceof BaseValue && toJson().toString().equals(((BaseValue) other).toJson().toString());
    }

    @Override
    public int hashCode() {
        return toJson().toString().hashCode();
    }
}
