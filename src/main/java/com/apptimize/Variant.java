/*
 * Holds a chosen variant as an id and an optional name, and converts it to and from JSON objects
 * with the id under key "0" and the name under key "1". Equality needs both the id and the name to
 * match, while the hash uses only the id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The variant of a variant group that was chosen for this user.
 */
class Variant implements VariantEntry {
    private final long id;
    private final String name;

    Variant(long id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    String getName() {
        return name;
    }

    static Variant fromJson(JSONObject json) {
        // getLong throws when the id is missing; a missing name reads as null.
        return new Variant(json.getLong(Integer.toString(0)), json.optString(Integer.toString(1), null));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(Integer.toString(0), id);
        // putOpt skips a null name, so a nameless variant is written with no "1" key.
        json.putOpt(Integer.toString(1), name);
        return json;
    }

    static List<Variant> fromJsonArray(JSONArray array) {
        List<Variant> variants = new ArrayList<Variant>();
        for (int i = 0; i < array.length(); i++) {
            variants.add(fromJson(array.getJSONObject(i)));
        }
        return variants;
    }

    static JSONArray toJsonArray(List<Variant> variants) {
        JSONArray array = new JSONArray();
        for (Variant variant : variants) {
            array.put(variant.toJson());
        }
        return array;
    }

    static JSONArray toJson(List<Variant> variants) {
        return toJsonArray(variants);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Variant && ((Variant) other).id == id
                && ExperimentConfigManagerHelper.areEqual(((Variant) other).name, name);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves; for id 71 the high
        // half is zero, so the hash is 71.
        return (int) (id ^ (id >>> 32));
    }
}
