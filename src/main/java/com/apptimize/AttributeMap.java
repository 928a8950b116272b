/*
 * Holds a fixed, read-only set of string-keyed attributes built from a JSON object or a Java map,
 * and converts it back to JSON singly or in lists. The JSON path normalizes and validates values
 * before freezing them. The map path copies the entries without validation. countMatching scores
 * how well another map, backed by a ValueSource, satisfies this one. Equality and hashing follow
 * the wrapped map.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A string-keyed collection of arbitrary attributes.
 */
@SuppressWarnings("serial")
public class AttributeMap implements Serializable {

    public AttributeMap(JSONObject map) {
        Map<String,Object> values = new HashMap<String,Object>();
        // Every key is read, and a null key is skipped rather than stored.
        for (Iterator<?> it = map.keys(); it.hasNext();) {
            String key = (String) it.next();
            if (key != null) {
                values.put(key, JsonValues.normalize(map.get(key)));
            }
        }
        // Validation runs on the complete map, before it is wrapped, so a rejected set never
        // becomes an AttributeMap.
        InfoFactory.validate(values);
        this.values = Collections.unmodifiableMap(values);
    }

    public AttributeMap(Map<String, Object> attributes) {
        // Copying into a new HashMap means later changes to the caller's map don't show through,
        // but the values themselves are shared.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    /**
     * Returns the number of attributes that match, -1 for a mismatch.
     */
    public int countMatching(AttributeMap other, ValueSource source) {
        // Each of this map's keys is looked up in other, and source.valueFor supplies any key
        // other lacks. For example, with this {a:1,b:2}, other {a:1} and a source giving b=2, the
        // result is 2; if the source gave b=3, it is -1. An empty map returns 0.
        int score = 0;
        for (String key : values.keySet()) {
            Object value = other.values.containsKey(key)
                    ? other.values.get(key)
                    : source.valueFor(key);
            if (!AttributeValues.areEqual(values.get(key), value)) {
                return -1;
            }
            score += 1;
        }
        return score;
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof AttributeMap)) {
            return false;
        }
        AttributeMap other = (AttributeMap) that;
        return values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    public static List<AttributeMap> fromJsonArray(JSONArray jsonArray) {
        List<AttributeMap> attrMaps = new ArrayList<AttributeMap>();

        // getJSONObject throws if an element is not an object, so one bad element fails the whole
        // list.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject attrMap = jsonArray.getJSONObject(i);
            attrMaps.add(new AttributeMap(attrMap));
        }

        return attrMaps;
    }

    public static JSONArray toJsonArray(List<AttributeMap>attrMaps) {
        JSONArray attrMapArray = new JSONArray();
        for (AttributeMap map : attrMaps) {
            attrMapArray.put(map.toJson());
        }
        return attrMapArray;
    }

    private final Map<String,Object> values;

}
