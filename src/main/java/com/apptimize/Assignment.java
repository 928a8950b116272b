/*
 * Holds one stored config record without changing it, and converts it to and from a JSON object
 * keyed by field position, "0" to "10". toJson omits null strings and a null user id, and fromJson
 * reads an absent key back as null, or as -1, an empty set or an empty map, so the two round-trip
 * the fields they share. Changes go through the with- methods, which build a new record and leave
 * this one as it was.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored record of a config for this device: the config, its id and signature, the app
 * version it was received under, the experiments forced active and the user context.
 */
class Assignment {
    private final String deviceId;
    private final String configIdentifier;
    private final String configSignature;
    private final String appVersion;
    private final long appBuild;
    private final Session session;
    private final Set<Long> activeExperimentIds;
    private final String installId;
    private final boolean applied;
    private final Long userId;
    private final Map<String, Object> userData;

    /**
     * Starts a record with no user id and an empty user-data map; withUserContext fills these in
     * later.
     */
    Assignment(String deviceId, String configIdentifier, String configSignature, String appVersion, long appBuild,
               Session session, Set<Long> activeExperimentIds, String installId, boolean applied) {
        this(deviceId, configIdentifier, configSignature, appVersion, appBuild, session, activeExperimentIds,
                installId, applied, null, new HashMap<String, Object>());
    }

    private Assignment(String deviceId, String configIdentifier, String configSignature, String appVersion,
                       long appBuild, Session session, Set<Long> activeExperimentIds, String installId,
                       boolean applied, Long userId, Map<String, Object> userData) {
        this.deviceId = deviceId;
        this.configIdentifier = configIdentifier;
        this.configSignature = configSignature;
        this.appVersion = appVersion;
        this.appBuild = appBuild;
        this.session = session;
        // Copies the ids so later changes to the caller's set do not reach this record; userData,
        // by contrast, is kept as passed.
        this.activeExperimentIds = new HashSet<Long>(activeExperimentIds);
        this.installId = installId;
        this.applied = applied;
        this.userId = userId;
        this.userData = userData;
    }

    /**
     * Turns a field position into its JSON key; for example, 5 becomes "5".
     */
    private static String key(int index) {
        return Integer.toString(index);
    }

    /**
     * Only the session under "5" is required. For {"5":{...}} alone, the result has null strings,
     * appBuild -1, no active ids, a null userId and empty user data.
     */
    static Assignment fromJson(JSONObject json, SdkContext sdkContext) throws ConfigException {
        JSONObject sessionJson = json.optJSONObject(key(5));
        // Throws with the whole JSON text as the message when no session object is stored.
        if (sessionJson == null) {
            throw new ConfigException(json.toString());
        }
        Set<Long> ids = new HashSet<Long>();
        JSONArray idsJson = json.optJSONArray(key(6));
        if (idsJson != null) {
            for (int i = 0; i < idsJson.length(); i++) {
                ids.add(idsJson.getLong(i));
            }
        }
        JSONObject data = json.optJSONObject(key(10));
        return new Assignment(json.optString(key(0), null), json.optString(key(1), null),
                json.optString(key(2), null), json.optString(key(3), null), json.optLong(key(4), -1L),
                Session.fromJson(sessionJson, sdkContext), ids, json.optString(key(7), null),
                json.optBoolean(key(8)), json.has(key(9)) ? json.getLong(key(9)) : null,
                data == null ? new HashMap<String, Object>() : JsonMaps.<String, Object>toMap(data));
    }

    /**
     * putOpt drops null values, so a null device id, config id, signature, version, install id or
     * user id leaves its key out rather than storing JSON null.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.putOpt(key(0), deviceId);
        json.putOpt(key(1), configIdentifier);
        json.putOpt(key(2), configSignature);
        json.putOpt(key(3), appVersion);
        json.put(key(4), appBuild);
        json.put(key(5), session.toJson());
        json.put(key(6), new JSONArray(activeExperimentIds));
        json.putOpt(key(7), installId);
        json.put(key(8), applied);
        json.putOpt(key(9), userId);
        json.put(key(10), JsonMaps.toJson(userData));
        return json;
    }

    Session getSession() {
        return session;
    }

    String getConfigIdentifier() {
        return configIdentifier;
    }

    String getConfigSignature() {
        return configSignature;
    }

    /**
     * Returns the held set itself, while getActiveExperimentIds returns a copy.
     */
    Set<Long> getOfflineExperiments() {
        return activeExperimentIds;
    }

    Set<Long> getActiveExperimentIds() {
        return new HashSet<Long>(activeExperimentIds);
    }

    Long getUserId() {
        return userId;
    }

    /**
     * Returns a new record and leaves this one's ids in place; the new set is copied by the
     * constructor.
     */
    Assignment withActiveExperimentIds(Set<Long> ids) {
        return new Assignment(deviceId, configIdentifier, configSignature, appVersion, appBuild, session, ids,
                installId, applied, userId, userData);
    }

    Assignment withUserContext(Long id, Map<String, Object> data) {
        return new Assignment(deviceId, configIdentifier, configSignature, appVersion, appBuild, session,
                activeExperimentIds, installId, applied, id, data);
    }
}
