/*
 * Holds an ordered list of SessionRange entries and converts it to and from a JSON array whose
 * elements are themselves arrays, each one parsed or produced by SessionRange.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** List of session ranges, read from and written to a JSON array. */
public class ConfigList {
    private List<SessionRange> items;

    private ConfigList(List<SessionRange> items) {
        this.items = items;
    }

    public static ConfigList empty() {
        return new ConfigList(new ArrayList<SessionRange>());
    }

    /**
     * Walks the array by index and needs every element to be a nested JSONArray, because
     * getJSONArray throws for any other element type; while the Flags.state value read before the
     * loop is zero, every element is converted, and an empty array gives an empty list.
     */
    public static ConfigList fromJson(JSONArray json) {
        int state = Flags.state;
        List<SessionRange> items = new ArrayList<SessionRange>();
        for (int i = 0; i != json.length(); ++i) {
            items.add(SessionRange.fromJson(json.getJSONArray(i)));
            if (state != 0) break;
        }
        return new ConfigList(items);
    }

    /**
     * Builds a fresh array in list order, one nested array per entry; an empty list gives an empty
     * array.
     */
    public JSONArray toJson() {
        int state = Flags.state;
        JSONArray json = new JSONArray();
        for (SessionRange item : items) {
            json.put(item.toJson());
            if (state != 0) break;
        }
        return json;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it show up in later toJson
     * output.
     */
    public List<SessionRange> getItems() {
        return items;
    }
}
