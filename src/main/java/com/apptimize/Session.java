package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A config as stored with an assignment: its version, the session timeout it sets and the
 * ids of its experiments. A full downloaded config is a {@link Command}.
 */
class Session {
    private final int version;
    private final int timeout;
    private final List<Long> experiments;

    Session(int version, int timeout, List<Long> experiments) {
        this.version = version;
        this.timeout = timeout;
        this.experiments = Collections.unmodifiableList(experiments);
    }

    static String key(int index) {
        return Integer.toString(index);
    }

    /** Reads a stored session: a full config when it carries its experiments, else the bare session. */
    static Session fromJson(JSONObject json, SdkContext sdkContext) {
        if (json.has(key(3))) {
            return Command.fromJson(json, sdkContext);
        }
        List<Long> experiments = new ArrayList<Long>();
        JSONArray ids = json.optJSONArray(key(2));
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                experiments.add(ids.getLong(i));
            }
        }
        return new Session(json.getInt(key(0)), json.optInt(key(1), -1), experiments);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(key(0), version);
        json.put(key(1), timeout);
        json.put(key(2), new JSONArray(experiments));
        return json;
    }

    int getVersion() {
        return version;
    }

    int getTimeout() {
        return timeout;
    }

    List<Long> getExperiments() {
        return experiments;
    }
}
