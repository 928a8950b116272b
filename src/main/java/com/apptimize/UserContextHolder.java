/*
 * Guards a user context id and its data map with the instance lock. setUserContext replaces both
 * together, and the map is copied on the way in and out, so callers never share the held map.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the user context (id and data) that is stored with the assignment.
 */
class UserContextHolder {
    private Long userContextId;
    private Map<String, Object> userContextData = new HashMap<String, Object>();

    synchronized Long getUserContextId() {
        return userContextId;
    }

    synchronized Map<String, Object> getUserContextData() {
        return new HashMap<String, Object>(userContextData);
    }

    synchronized void setUserContext(Long id, Map<String, Object> data) {
        userContextId = id;
        // A null map is stored as an empty one, so getUserContextData never returns null.
        userContextData = data == null ? new HashMap<String, Object>() : new HashMap<String, Object>(data);
    }
}
