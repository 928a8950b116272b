/*
 * Pairs a view component's JSON properties with one boxed Integer, which the constructor allows to
 * be null.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * An integer property value.
 */
class TypedValue extends ViewComponent {
    private final Integer value;

    TypedValue(JSONObject properties, Integer value) {
        super(properties);
        this.value = value;
    }

    Integer getValue() {
        return value;
    }
}
