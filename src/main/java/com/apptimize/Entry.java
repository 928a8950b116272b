package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sync-state entry of one experiment: its identity, the metric totals recorded while it was
 * active, and whether it has ended. Its JSON form is the array [id, name, totals, removed].
 */
class Entry {
    final Info info;
    final Values values;
    private boolean removed;

    Entry(long id, String name) {
        this(new Info(id, name), new Values(new HashMap<String, Double>()), false);
    }

    private Entry(Info info, Values values, boolean removed) {
        this.info = info;
        this.values = values;
        this.removed = removed;
    }

    /** Marks the experiment as ended. */
    synchronized void remove() {
        removed = true;
    }

    synchronized JSONArray toJson() {
        JSONArray json = new JSONArray();
        json.put(info.getId());
        json.put(info.getName());
        json.put(new JSONObject(values.getAll()));
        json.put(removed);
        return json;
    }

    static Entry fromJson(JSONArray json) {
        Map<String, Double> totals = new HashMap<String, Double>();
        JSONObject stored = json.getJSONObject(2);
        Iterator<String> keys = stored.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            totals.put(key, stored.getDouble(key));
        }
        return new Entry(new Info(json.getLong(0), json.optString(1, null)), new Values(totals), json.optBoolean(3));
    }

    static List<Entry> listFromJson(JSONArray json) {
        List<Entry> entries = new ArrayList<Entry>();
        for (int i = 0; i < json.length(); i++) {
            entries.add(fromJson(json.getJSONArray(i)));
        }
        return entries;
    }

    /** The experiment an entry belongs to. */
    static final class Info {
        private final long id;
        private final String name;

        Info(long id, String name) {
            this.id = id;
            this.name = name;
        }

        Long getId() {
            return id;
        }

        String getName() {
            return name;
        }
    }

    /** The metric totals of an entry, by metric name. */
    static final class Values {
        private final Map<String, Double> totals;

        Values(Map<String, Double> totals) {
            this.totals = totals;
        }

        synchronized void apply(String name, double value) {
            Double total = totals.get(name);
            totals.put(name, total == null ? value : total + value);
        }

        // sets the metric to the value (the store's setValue, which StateProvider.recordMetricValue calls)
        synchronized void revert(String name, double value) {
            totals.put(name, value);
        }

        synchronized Map<String, Double> getAll() {
            return new HashMap<String, Double>(totals);
        }
    }
}
