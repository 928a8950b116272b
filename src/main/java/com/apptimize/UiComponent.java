package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

/**
 * The attributes that identify a component (an activity, a fragment, a managed object) at the top of a view chain.
 */
@SuppressWarnings("serial")
class UiComponent extends AttributeMap {

    UiComponent(Map<String, Object> values) {
        super(values);
    }

    UiComponent(JSONObject json) {
        super(json);
    }
}
