/*
 * Holds a state snapshot: a map from experiment id to entry, a list of entries, and a version
 * number, all fixed once built. serialize writes the three parts to a JSON object under the keys
 * "0", "1" and "2", and fromJson reads that same layout back through a normalized map. getChanges
 * returns the same list as getEntries, and getChangeSources returns the same map viewed with
 * AppliedExperiment values.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A versioned sync state: the entries of the experiments applied, by experiment id, and the
 * list of entries that changed (left or still to be reported).
 */
class StateChange {
    private final Map<Long, Entry> entryMap;
    private final List<Entry> entries;
    private final long version;

    StateChange() {
        this(new HashMap<Long, Entry>(), new ArrayList<Entry>(), 0L);
    }

    @SuppressWarnings("unchecked")
    StateChange(Map<Long, ? extends Entry> entryMap, List entries, long version) {
        // Both collections are copied and wrapped read-only, so later changes to the caller's map
        // or list do not show here, and the getters can hand these out directly.
        this.entryMap = Collections.unmodifiableMap(new HashMap<Long, Entry>(entryMap));
        this.entries = Collections.unmodifiableList(new ArrayList<Entry>(entries));
        this.version = version;
    }

    Map<Long, Entry> getEntryMap() {
        return entryMap;
    }

    List<Entry> getEntries() {
        return entries;
    }

    List<Entry> getChanges() {
        return entries;
    }

    @SuppressWarnings("unchecked")
    Map<Long, AppliedExperiment> getChangeSources() {
        // Java does not allow a direct cast from Map<Long, Entry> to Map<Long, AppliedExperiment>,
        // so the map passes through Map<Long, ?>. Values are not converted, so each value read
        // through this view must really be an AppliedExperiment, or a ClassCastException occurs at
        // the read.
        return (Map<Long, AppliedExperiment>) (Map<Long, ?>) entryMap;
    }

    long getVersion() {
        return version;
    }

    JSONObject serialize() {
        JSONArray mapped = new JSONArray();
        // JSON object keys must be strings, so each map entry is written as an array pair [id,
        // entryJson], in HashMap iteration order.
        for (Map.Entry<Long, Entry> entry : entryMap.entrySet()) {
            JSONArray pair = new JSONArray();
            pair.put(entry.getKey());
            pair.put(entry.getValue().toJson());
            mapped.put(pair);
        }
        JSONArray listed = new JSONArray();
        for (Entry entry : entries) {
            listed.put(entry.toJson());
        }
        JSONObject json = new JSONObject();
        json.put(Integer.toString(0), mapped);
        json.put(Integer.toString(1), listed);
        json.put(Integer.toString(2), version);
        return json;
    }

    static StateChange fromJson(Map<Object, Object> normalized, SdkContext sdkContext) {
        JSONObject json = JsonMaps.toJson(normalized);
        Map<Long, Entry> entryMap = new HashMap<Long, Entry>();
        JSONArray mapped = json.getJSONArray(Integer.toString(0));
        JSONArray values = new JSONArray();
        // The entry JSON values are gathered first so that Entry.listFromJson parses them in one
        // call. The loop below then pairs the parsed entry at index i with the id at index i of
        // mapped.
        for (int i = 0; i < mapped.length(); i++) {
            values.put(mapped.getJSONArray(i).get(1));
        }
        List<Entry> mappedEntries = Entry.listFromJson(values);
        for (int i = 0; i < mapped.length(); i++) {
            entryMap.put(mapped.getJSONArray(i).getLong(0), mappedEntries.get(i));
        }
        // For example, {"0": [[7, {...}]], "1": [], "2": 3} yields the map {7 → parsed entry}, an
        // empty list and version 3.
        return new StateChange(entryMap, Entry.listFromJson(json.getJSONArray(Integer.toString(1))),
                json.getLong(Integer.toString(2)));
    }
}
