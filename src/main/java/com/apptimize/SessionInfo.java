package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The session data that targeting reads: the segment groups the user is in.
 */
class SessionInfo {
    private final Map<String, Set<String>> groups;

    SessionInfo(Map<String, Set<String>> groups) {
        this.groups = groups == null ? new HashMap<String, Set<String>>() : groups;
    }

    Map<String, Set<String>> getGroups() {
        return groups;
    }
}
