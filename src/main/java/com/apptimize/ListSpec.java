/*
 * An event-log record that copies its builder's UI components into an unmodifiable list when it is
 * built, and writes each component's JSON, in order, as an array under key(3).
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record holding a list of UI components.
 */
class ListSpec extends EventLogRecord {

    private final List<UiComponent> items;

    protected ListSpec(AbstractListBuilder<?> builder) {
        super(builder);
        // Copying first means later changes to the builder don't reach the record.
        this.items = Collections.unmodifiableList(new ArrayList<UiComponent>(builder.items));
    }

    @Override
    protected void writeJson(JSONObject out) {
        JSONArray arr = new JSONArray();
        for (UiComponent item : items) {
            arr.put(item.toJson());
        }
        out.put(key(3), arr);
    }
}
