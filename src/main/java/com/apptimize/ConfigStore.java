package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one assignment in memory and persists it through a {@link JsonFileStore}. A deferred store
 * (the cache of a pushed config) writes only on commit; otherwise every set is written at once.
 */
class ConfigStore {
    private final JsonFileStore storage;
    private final SdkContext sdkContext;
    private final boolean deferred;
    private Assignment current;
    private boolean loaded;

    ConfigStore(JsonFileStore storage, SdkContext sdkContext, boolean deferred) {
        this.storage = storage;
        this.sdkContext = sdkContext;
        this.deferred = deferred;
    }

    synchronized Assignment get() {
        if (!loaded) {
            refresh();
        }
        return current;
    }

    synchronized void set(Assignment assignment) {
        current = assignment;
        loaded = true;
        if (!deferred) {
            commit();
        }
    }

    /** Drops the in-memory assignment and reads the stored one again. */
    synchronized void refresh() {
        loaded = true;
        current = null;
        JSONObject stored = storage.read();
        if (stored == null) {
            return;
        }
        try {
            current = Assignment.fromJson(stored, sdkContext);
        } catch (JSONException | ConfigException e) {
            Logger.warningWithThrowableDefaultTag(ExperimentConfigManager.TAG, "", e);
            sdkContext.getErrorReporter().report(SdkEventType.PARSE_ERROR, e);
        }
    }

    /** Writes the in-memory assignment to storage. */
    synchronized void commit() {
        if (current == null) {
            storage.write(null);
        } else {
            storage.write(current.toJson());
        }
    }
}
