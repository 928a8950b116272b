package com.apptimize;

import org.json.JSONObject;

/**
 * The left-hand side of an {@link Action}: names the value in a {@link StateSnapshot} that the
 * action's operator compares.
 */
abstract class Condition {
    static final String TAG = Condition.class.getSimpleName();

    final String name;

    Condition(String name) {
        this.name = name;
    }

    /** Writes this condition into the action's JSON, under the key that {@link Action#fromJson} reads. */
    abstract void writeJson(JSONObject json);

    /** Returns the value this condition names in {@code snapshot}, or null if it has none. */
    abstract Object getValue(StateSnapshot snapshot);

    /** Whether string operators compare the value as a version number. */
    boolean comparesAsVersion(StateSnapshot snapshot) {
        return false;
    }

    void onMissingValue() {
        Logger.debugDefaultTag(TAG, Action.strings[85] + name);
    }

    @Override
    public String toString() {
        return name;
    }
}
