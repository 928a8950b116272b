/*
 * Holds one snapshot of applied state and converts it to and from JSON under the keys "0" to "6".
 * The constructor copies every collection into an unmodifiable view, so later changes to the
 * caller's maps do not leak in. The getters return those views, except getEntries and the
 * enrollment set, which are fresh copies. diff compares two snapshots by experiment id and variant
 * id, looks up each variant through the assignment's session, and reports changes to a
 * FeatureChangeListener.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The applied state of a config: the variable values and code blocks the app is served, the
 * experiment behind each value, the running experiments and the chosen variants.
 */
class FeatureSet {
    private final Assignment assignment;
    private final Map<String, BaseValue> variables;
    private final Map<String, BaseValue> codeBlocks;
    /**
     * Maps a variable's name to the id of the experiment it came from; its values are the enrolled
     * experiment ids.
     */
    private final Map<String, Long> chosenVariations;
    private final Set<Long> activeExperiments;
    private final Set<String> applicableExperiments;
    private final List<Variant> chosenVariants;

    FeatureSet(Assignment assignment, Map<String, BaseValue> variables, Map<String, BaseValue> codeBlocks,
               Map<String, Long> chosenVariations, Set<Long> activeExperiments, Set<String> applicableExperiments,
               List<Variant> chosenVariants) {
        this.assignment = assignment;
        // A null collection argument throws NullPointerException from the copy constructor.
        this.variables = Collections.unmodifiableMap(new HashMap<String, BaseValue>(variables));
        this.codeBlocks = Collections.unmodifiableMap(new HashMap<String, BaseValue>(codeBlocks));
        this.chosenVariations = Collections.unmodifiableMap(new HashMap<String, Long>(chosenVariations));
        this.activeExperiments = Collections.unmodifiableSet(new HashSet<Long>(activeExperiments));
        this.applicableExperiments = Collections.unmodifiableSet(new HashSet<String>(applicableExperiments));
        this.chosenVariants = Collections.unmodifiableList(new ArrayList<Variant>(chosenVariants));
    }

    private static String key(int index) {
        return Integer.toString(index);
    }

    /** Tells the listener of each experiment this user left and each one entered going from one state to the next. */
    static void diff(FeatureSet from, FeatureSet to, FeatureChangeListener listener) {
        // A null side counts as no enrollments. The loops below never dereference that null state,
        // because an empty set iterates nothing and its contains() is false.
        Set<Long> before = from == null ? Collections.<Long>emptySet() : from.getEnrolledIds();
        Set<Long> after = to == null ? Collections.<Long>emptySet() : to.getEnrolledIds();
        for (Long id : before) {
            AbVariant old = from.findVariant(id);
            AbVariant now = after.contains(id) ? to.findVariant(id) : null;
            // An experiment counts as unenrolled when the old variant exists and the experiment is
            // gone or its variant id changed. Example: experiment 7 on variant 1 before and
            // variant 2 after gives onUnenrolled with the old variant here and onEnrolled with the
            // new one below.
            if (old != null && (now == null || !ExperimentConfigManagerHelper.areEqual(old.getVariantId(), now.getVariantId()))) {
                listener.onUnenrolled(old);
            }
        }
        for (Long id : after) {
            AbVariant now = to.findVariant(id);
            AbVariant old = before.contains(id) ? from.findVariant(id) : null;
            // This mirrors the first loop, and all unenrollments are reported before any
            // enrollment. If the old variant cannot be found, the id counts as newly enrolled.
            if (now != null && (old == null || !ExperimentConfigManagerHelper.areEqual(old.getVariantId(), now.getVariantId()))) {
                listener.onEnrolled(now);
            }
        }
    }

    private AbVariant findVariant(Long id) {
        // Variants are found only when the assignment's session is a Command. Otherwise every
        // lookup yields null, and diff makes no call for those ids.
        if (assignment == null || !(assignment.getSession() instanceof Command)) {
            return null;
        }
        return ((Command) assignment.getSession()).getVariant(id);
    }

    Iterable<AbVariant> getVariants(Collection<Long> ids) {
        List<AbVariant> variants = new ArrayList<AbVariant>();
        // Ids without a variant are dropped, so the result can be shorter than ids.
        for (Long id : ids) {
            AbVariant variant = findVariant(id);
            if (variant != null) {
                variants.add(variant);
            }
        }
        return variants;
    }

    /** The experiments whose values this user is served. */
    Set<Long> getEnrolledIds() {
        return getEnrolledExperiments();
    }

    Set<Long> getEnrolledExperiments() {
        // The set is built from the map's values, so duplicates collapse: names a and b both
        // mapped to experiment 7 give {7}. A new set is built on each call.
        return new HashSet<Long>(chosenVariations.values());
    }

    Set<Long> getActiveExperiments() {
        return activeExperiments;
    }

    Map<String, Long> getExperimentIdsByName() {
        return chosenVariations;
    }

    Map<String, BaseValue> getExperimentValues() {
        return variables;
    }

    Map<String, BaseValue> getInstantUpdateValues() {
        return codeBlocks;
    }

    Assignment getAssignment() {
        return assignment;
    }

    List<VariantEntry> getEntries() {
        // Returns a fresh mutable copy, unlike the other getters.
        return new ArrayList<VariantEntry>(chosenVariants);
    }

    static FeatureSet fromJson(JSONObject json, SdkContext sdkContext) throws ConfigException {
        Map<String, Long> chosen = new HashMap<String, Long>();
        // A missing key or a wrong type throws JSONException from the org.json getters.
        // Flags.parse also reports a failure inside a value before rethrowing it.
        JSONObject chosenJson = json.getJSONObject(key(3));
        Iterator<String> names = chosenJson.keys();
        while (names.hasNext()) {
            String name = names.next();
            chosen.put(name, chosenJson.getLong(name));
        }
        Set<Long> active = new HashSet<Long>();
        JSONArray activeJson = json.getJSONArray(key(4));
        for (int i = 0; i < activeJson.length(); i++) {
            active.add(activeJson.getLong(i));
        }
        Set<String> applicable = new HashSet<String>();
        JSONArray applicableJson = json.getJSONArray(key(5));
        for (int i = 0; i < applicableJson.length(); i++) {
            applicable.add(applicableJson.getString(i));
        }
        // The key layout must match toJson: 0 assignment, 1 variables, 2 code blocks, 3 chosen
        // variations, 4 active ids, 5 applicable names, 6 chosen variants.
        return new FeatureSet(Assignment.fromJson(json.getJSONObject(key(0)), sdkContext),
                valuesFromJson(json.getJSONObject(key(1)), sdkContext), valuesFromJson(json.getJSONObject(key(2)), sdkContext),
                chosen, active, applicable, Variant.fromJsonArray(json.getJSONArray(key(6))));
    }

    private static Map<String, BaseValue> valuesFromJson(JSONObject json, SdkContext sdkContext) {
        Map<String, BaseValue> values = new HashMap<String, BaseValue>();
        Iterator<String> names = json.keys();
        while (names.hasNext()) {
            String name = names.next();
            // Each value is read by Flags.parse and cast to BaseValue.
            values.put(name, (BaseValue) Flags.parse(json.getJSONObject(name), sdkContext));
        }
        return values;
    }

    private static JSONObject valuesToJson(Map<String, BaseValue> values) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, BaseValue> entry : values.entrySet()) {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Writes the same seven keys that fromJson reads, so stored output can be read back.
        json.put(key(0), assignment.toJson());
        json.put(key(1), valuesToJson(variables));
        json.put(key(2), valuesToJson(codeBlocks));
        json.put(key(3), new JSONObject(chosenVariations));
        json.put(key(4), new JSONArray(activeExperiments));
        json.put(key(5), new JSONArray(applicableExperiments));
        json.put(key(6), Variant.toJsonArray(chosenVariants));
        return json;
    }
}
