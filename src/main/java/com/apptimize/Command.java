/*
 * Parses a config with fromJson and writes it back with toJson under the same keys. Variants,
 * groups, flags and event records become empty when their keys are absent. Absent conditions stay
 * null and are left out again on write. Visitors reach the variants and then the event records as
 * children, while conditions, groups and flags are read through getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A downloaded config: the experiments with their chosen variants, the rollout conditions,
 * the variant groups, the feature flags and the instant updates and winners. It is the root
 * of the tree the apply pipeline walks.
 */
class Command extends Session implements Node {
    private final List<AbVariant> variants;
    /**
     * Null when the config had no conditions array, and kept as passed rather than wrapped
     * unmodifiable like the other collections.
     */
    private final List<Action> conditions;
    private final List<VariantGroup> variantGroups;
    private final Map<String, List<Action>> featureFlags;
    private final List<InstantUpdateOrWinner> eventRecords;

    Command(int version, int timeout, List<AbVariant> variants, List<Action> conditions,
            List<VariantGroup> variantGroups, Map<String, List<Action>> featureFlags,
            List<InstantUpdateOrWinner> eventRecords) {
        // The superclass gets each variant's experiment id in variant order, so variants for
        // experiments 7 and 9 give [7, 9].
        super(version, timeout, idsOf(variants));
        // These are unmodifiable views over the caller's lists, so later changes to those lists
        // still show through.
        this.variants = Collections.unmodifiableList(variants);
        this.conditions = conditions;
        this.variantGroups = Collections.unmodifiableList(variantGroups);
        this.featureFlags = Collections.unmodifiableMap(featureFlags);
        this.eventRecords = Collections.unmodifiableList(eventRecords);
    }

    private static List<Long> idsOf(List<AbVariant> variants) {
        List<Long> ids = new ArrayList<Long>();
        for (AbVariant variant : variants) {
            ids.add(variant.getExperimentId());
        }
        return ids;
    }

    /**
     * Throws JSONException from the org.json getters when key(0) is missing or not an int, when an
     * array element is not an object, or when a record lacks its key(5) array.
     */
    static Command fromJson(JSONObject json, SdkContext sdkContext) {
        List<AbVariant> variants = new ArrayList<AbVariant>();
        JSONArray variantsJson = json.optJSONArray(key(3));
        if (variantsJson != null) {
            for (int i = 0; i < variantsJson.length(); i++) {
                variants.add(AbVariant.fromJson(variantsJson.getJSONObject(i), sdkContext));
            }
        }
        JSONArray conditionsJson = json.optJSONArray(key(4));
        List<Action> conditions = conditionsJson == null ? null : VariantGroup.actionsFromJson(conditionsJson, sdkContext);
        List<VariantGroup> groups = new ArrayList<VariantGroup>();
        JSONArray groupsJson = json.optJSONArray(key(5));
        if (groupsJson != null) {
            for (int i = 0; i < groupsJson.length(); i++) {
                groups.add(VariantGroup.fromJson(groupsJson.getJSONObject(i), sdkContext));
            }
        }
        Map<String, List<Action>> flags = new HashMap<String, List<Action>>();
        JSONObject flagsJson = json.optJSONObject(key(6));
        if (flagsJson != null) {
            // Each key of the flags object is a flag name mapped to its parsed action list, and a
            // non-array value makes getJSONArray throw.
            Iterator<String> names = flagsJson.keys();
            while (names.hasNext()) {
                String name = names.next();
                flags.put(name, VariantGroup.actionsFromJson(flagsJson.getJSONArray(name), sdkContext));
            }
        }
        List<InstantUpdateOrWinner> records = new ArrayList<InstantUpdateOrWinner>();
        JSONArray recordsJson = json.optJSONArray(key(7));
        if (recordsJson != null) {
            for (int i = 0; i < recordsJson.length(); i++) {
                JSONObject record = recordsJson.getJSONObject(i);
                List<Flags> values = new ArrayList<Flags>();
                // Unlike the other parts, a record's values array is required, and getJSONArray
                // throws when key(5) is missing.
                JSONArray valuesJson = record.getJSONArray(key(5));
                for (int j = 0; j < valuesJson.length(); j++) {
                    values.add(Flags.parse(valuesJson.getJSONObject(j), sdkContext));
                }
                // Absent ids become null rather than 0: has separates missing keys from present
                // ones, and optString gives null for a missing name.
                records.add(new InstantUpdateOrWinner(record.optString(key(0), null),
                        record.has(key(1)) ? record.getLong(key(1)) : null,
                        record.has(key(2)) ? record.getLong(key(2)) : null,
                        record.has(key(3)) ? record.getLong(key(3)) : null,
                        record.optString(key(4), null), values));
            }
        }
        // key(0) holds the required version, and a missing timeout at key(1) becomes -1.
        return new Command(json.getInt(key(0)), json.optInt(key(1), -1), variants, conditions, groups, flags, records);
    }

    @Override
    JSONObject toJson() {
        JSONObject json = super.toJson();
        JSONArray variantsJson = new JSONArray();
        for (AbVariant variant : variants) {
            variantsJson.put(variant.toJson());
        }
        json.put(key(3), variantsJson);
        // Written only when conditions exist, matching the null that fromJson gives for an absent
        // array.
        if (conditions != null) {
            json.put(key(4), Action.toJsonArray(conditions));
        }
        JSONArray groupsJson = new JSONArray();
        for (VariantGroup group : variantGroups) {
            groupsJson.put(group.toJson());
        }
        json.put(key(5), groupsJson);
        JSONObject flagsJson = new JSONObject();
        for (Map.Entry<String, List<Action>> flag : featureFlags.entrySet()) {
            flagsJson.put(flag.getKey(), Action.toJsonArray(flag.getValue()));
        }
        json.put(key(6), flagsJson);
        JSONArray recordsJson = new JSONArray();
        for (InstantUpdateOrWinner record : eventRecords) {
            JSONObject recordJson = new JSONObject();
            // putOpt skips null values, so ids and names that were absent on read stay absent on
            // write.
            recordJson.putOpt(key(0), record.getName());
            recordJson.putOpt(key(1), record.getInstantUpdateId());
            recordJson.putOpt(key(2), record.getWinnerId());
            recordJson.putOpt(key(3), record.getVariantId());
            recordJson.putOpt(key(4), record.getVariantName());
            JSONArray valuesJson = new JSONArray();
            for (Flags value : record.getFlags()) {
                // Values must be ObjectWrapper or BaseValue instances, since anything else fails
                // the BaseValue cast, and each is written with its own toJson.
                valuesJson.put(value instanceof ObjectWrapper ? ((ObjectWrapper) value).toJson() : ((BaseValue) value).toJson());
            }
            recordJson.put(key(5), valuesJson);
            recordsJson.put(recordJson);
        }
        json.put(key(7), recordsJson);
        return json;
    }

    Map<String, List<Action>> getFeatureFlags() {
        return featureFlags;
    }

    List<Action> getConditions() {
        return conditions;
    }

    List<VariantGroup> getVariantGroups() {
        return variantGroups;
    }

    /**
     * Linear search that returns the first variant of the experiment, or null.
     */
    AbVariant getVariant(long experimentId) {
        for (AbVariant variant : variants) {
            if (variant.getExperimentId() == experimentId) {
                return variant;
            }
        }
        return null;
    }

    List<AbVariant> getVariants() {
        return variants;
    }

    Iterable<InstantUpdateOrWinner> getEventRecords() {
        return eventRecords;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Hands the whole config to the visitor, which walks the children itself, as
        // CollectorVisitor does.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // Builds a fresh list on each call, variants first and then event records, so edits to it
        // leave the config untouched.
        List<Node> children = new ArrayList<Node>(variants);
        children.addAll(eventRecords);
        return children;
    }
}
