/*
 * An event-log record that copies a builder's id set and time-range list when it is built, and
 * writes them as two JSON arrays under key(3) and key(4).
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record holding a set of ids and a list of time ranges.
 */
class IdSetSpec extends EventLogRecord {

    private final Set<Long> ids;
    private final List<TimeRange> items;

    protected IdSetSpec(CollectionFieldBuilder<?> builder) {
        super(builder);
        // Both collections are copied, so later changes to the builder don't reach this record;
        // the HashSet also drops duplicate ids.
        this.ids = Collections.unmodifiableSet(new HashSet<Long>(builder.ids));
        this.items = new ArrayList<TimeRange>(builder.items);
    }

    @Override
    protected void writeJson(JSONObject out) {
        // HashSet order is unspecified, so the order of ids in this array can differ between runs.
        out.put(key(3), new JSONArray(ids));
        JSONArray arr = new JSONArray();
        for (TimeRange item : items) {
            arr.put(item.toJson());
        }
        out.put(key(4), arr);
    }
}
