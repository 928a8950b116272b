package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The variant of a variant group that was chosen for this user.
 */
class Variant2 implements EventType2Entry {
    private final long id;
    private final String name;

    Variant2(long id, String name) {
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

    static Variant2 fromJson(JSONObject json) {
        return new Variant2(json.getLong(Integer.toString(0)), json.optString(Integer.toString(1), null));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(Integer.toString(0), id);
        json.putOpt(Integer.toString(1), name);
        return json;
    }

    static List<Variant2> fromJsonArray(JSONArray array) {
        List<Variant2> variants = new ArrayList<Variant2>();
        for (int i = 0; i < array.length(); i++) {
            variants.add(fromJson(array.getJSONObject(i)));
        }
        return variants;
    }

    static JSONArray toJsonArray(List<Variant2> variants) {
        JSONArray array = new JSONArray();
        for (Variant2 variant : variants) {
            array.put(variant.toJson());
        }
        return array;
    }

    static JSONArray toJson(List<Variant2> variants) {
        return toJsonArray(variants);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Variant2 && ((Variant2) other).id == id
                && ExperimentConfigManagerHelper.areEqual(((Variant2) other).name, name);
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
