package com.apptimize;

import org.json.JSONObject;

/**
 * The base of complex property values: the value with the properties it carries in JSON.
 */
abstract class ViewComponent {
    private JSONObject properties;

    ViewComponent(JSONObject properties) {
        this.properties = properties;
    }

    void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    void writeTo(JSONObject json) {
        if (properties != null) {
            json.put(JsonProperties.KEY, properties);
        }
    }
}
