/*
 * Holds a variant group as two condition lists and the variant they select. It reads and writes
 * the group as JSON, with the override conditions under key "0", the conditions under "1" and the
 * variant under "2". The lists are kept exactly as given; evaluating them is left to whoever calls
 * the getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A variant group of a config: its variant is chosen when an override condition matches,
 * or when all its conditions match and the user is in the rollout.
 */
class VariantGroup {
    private final List<Action> overrideConditions;
    private final List<Action> conditions;
    private final Variant variant;

    VariantGroup(List<Action> overrideConditions, List<Action> conditions, Variant variant) {
        this.overrideConditions = overrideConditions;
        this.conditions = conditions;
        this.variant = variant;
    }

    static List<Action> actionsFromJson(JSONArray array, SdkContext sdkContext) {
        List<Action> actions = new ArrayList<Action>();
        // A missing array gives an empty list, so a group without that key has no conditions of
        // that kind instead of failing.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                actions.add(Action.fromJson(array.getJSONObject(i), sdkContext));
            }
        }
        return actions;
    }

    static VariantGroup fromJson(JSONObject json, SdkContext sdkContext) {
        // Only the variant is required: getJSONObject throws when key "2" is absent, while both
        // condition arrays may be missing.
        return new VariantGroup(actionsFromJson(json.optJSONArray(Integer.toString(0)), sdkContext),
                actionsFromJson(json.optJSONArray(Integer.toString(1)), sdkContext),
                Variant.fromJson(json.getJSONObject(Integer.toString(2))));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Empty lists are still written, so the output carries all three keys even when fromJson
        // found some of them missing.
        json.put(Integer.toString(0), Action.toJsonArray(overrideConditions));
        json.put(Integer.toString(1), Action.toJsonArray(conditions));
        json.put(Integer.toString(2), variant.toJson());
        return json;
    }

    List<Action> getOverrideConditions() {
        return overrideConditions;
    }

    List<Action> getConditions() {
        return conditions;
    }

    Variant getVariant() {
        return variant;
    }
}
