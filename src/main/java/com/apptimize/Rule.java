/*
 * Parses, serializes and exposes one targeting rule, which is a leaf node of the config tree.
 * fromJson reads an optional ranges array and an optional parameter object. toJson writes both
 * back under the same two keys. A tree walk that reaches a rule visits only the rule itself,
 * because it has no children.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A rule of a {@link TargetingConfig}: the session ranges in which it is active and the SDK
 * parameters it carries while active.
 */
class Rule implements Node {
    /** JSON keys. */
    private static final String RANGES_KEY = "0";
    private static final String PARAMETERS_KEY = "1";

    private final ConfigList conditions;
    private final SdkConfig sdkParameters;

    private Rule(ConfigList conditions, SdkConfig sdkParameters) {
        this.conditions = conditions;
        this.sdkParameters = sdkParameters;
    }

    static Rule fromJson(JSONObject json, SessionManager session) {
        JSONArray ranges = json.optJSONArray(RANGES_KEY);
        JSONObject parameters = json.optJSONObject(PARAMETERS_KEY);
        // A JSON object lacking both keys still yields a rule, with ConfigList.empty() as its
        // conditions and SdkConfig.EMPTY as its parameters, rather than failing.
        return new Rule(ranges == null ? ConfigList.empty() : ConfigList.fromJson(ranges),
                parameters == null ? SdkConfig.EMPTY : SdkConfig.fromJson(parameters));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(RANGES_KEY, conditions.toJson());
        json.put(PARAMETERS_KEY, sdkParameters.toJson());
        return json;
    }

    ConfigList getConditions() {
        return conditions;
    }

    SdkConfig getSdkParameters() {
        return sdkParameters;
    }

    @Override
    public boolean accept(Visitor visitor) {
        // Double dispatch: the visitor's overload for Rule decides the result, and its boolean,
        // whether the walk goes on, is returned unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
