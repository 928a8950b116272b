/*
 * Holds one experiment of a config with the variant chosen for it. It is read from and written to
 * a JSON object whose members are keyed by the decimal strings "0" to "10". Each value is parsed
 * through Flags, and the optional targeting through TargetingConfig. As a Node it joins a visitor
 * walk, where its targeting, when present, is its only child.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One experiment of a config with the variant chosen for this user: its ids and names,
 * cycle and phase, the values it serves and the targeting that decides whether it runs.
 */
class AbVariant implements Node {
    private final Long experimentId;
    private final String experimentName;
    private final String testName;
    private final Long testId;
    private final Long variantId;
    private final String variantName;
    private final long cycle;
    private final int phase;
    private final Long startTime;
    private final Map<String, BaseValue> values;
    private final TargetingConfig targeting;

    AbVariant(Long experimentId, String experimentName, String testName, Long testId, Long variantId,
              String variantName, long cycle, int phase, Long startTime, Map<String, BaseValue> values,
              TargetingConfig targeting) {
        this.experimentId = experimentId;
        this.experimentName = experimentName;
        this.testName = testName;
        this.testId = testId;
        this.variantId = variantId;
        this.variantName = variantName;
        this.cycle = cycle;
        this.phase = phase;
        this.startTime = startTime;
        // The map is wrapped, not copied, so getValues callers cannot change it, but later changes
        // the caller makes to the passed map still show through.
        this.values = Collections.unmodifiableMap(values);
        this.targeting = targeting;
    }

    /**
     * Turns a field index into its JSON key, e.g. key(9) is "9".
     */
    private static String key(int index) {
        return Integer.toString(index);
    }

    /**
     * Only key 0 is required: getLong throws if it is missing. Absent names and ids become null,
     * cycle becomes 0 and phase becomes -1.
     */
    static AbVariant fromJson(JSONObject json, SdkContext sdkContext) {
        Map<String, BaseValue> values = new HashMap<String, BaseValue>();
        JSONObject valuesJson = json.optJSONObject(key(9));
        if (valuesJson != null) {
            Iterator<String> names = valuesJson.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Each member must be an object (getJSONObject throws otherwise), and its parsed
                // result is cast to BaseValue.
                values.put(name, (BaseValue) Flags.parse(valuesJson.getJSONObject(name), sdkContext));
            }
        }
        JSONObject targetingJson = json.optJSONObject(key(10));
        // Long fields use has plus getLong so an absent key gives null, where optLong would give
        // 0.
        return new AbVariant(json.getLong(key(0)), json.optString(key(1), null), json.optString(key(2), null),
                json.has(key(3)) ? json.getLong(key(3)) : null,
                json.has(key(4)) ? json.getLong(key(4)) : null,
                json.optString(key(5), null), json.optLong(key(6), 0L), json.optInt(key(7), -1),
                json.has(key(8)) ? json.getLong(key(8)) : null, values,
                targetingJson == null ? null : TargetingConfig.fromJson(targetingJson, null));
    }

    /**
     * putOpt skips null fields, so they stay absent. Key 9 is always written, even as an empty
     * object, and key 10 only when targeting exists.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(key(0), experimentId);
        json.putOpt(key(1), experimentName);
        json.putOpt(key(2), testName);
        json.putOpt(key(3), testId);
        json.putOpt(key(4), variantId);
        json.putOpt(key(5), variantName);
        json.put(key(6), cycle);
        json.put(key(7), phase);
        json.putOpt(key(8), startTime);
        JSONObject valuesJson = new JSONObject();
        for (Map.Entry<String, BaseValue> entry : values.entrySet()) {
            valuesJson.put(entry.getKey(), entry.getValue().toJson());
        }
        json.put(key(9), valuesJson);
        if (targeting != null) {
            json.put(key(10), targeting.toJson());
        }
        return json;
    }

    Long getExperimentId() {
        return experimentId;
    }

    String getExperimentName() {
        return experimentName;
    }

    String getTestName() {
        return testName;
    }

    Long getTestId() {
        return testId;
    }

    Long getVariantId() {
        return variantId;
    }

    String getVariantName() {
        return variantName;
    }

    long getCycle() {
        return cycle;
    }

    int getPhase() {
        return phase;
    }

    Long getStartTime() {
        return startTime;
    }

    Map<String, BaseValue> getValues() {
        return values;
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // A new list on each call, empty when there is no targeting.
        List<Node> children = new ArrayList<Node>();
        if (targeting != null) {
            children.add(targeting);
        }
        return children;
    }
}
