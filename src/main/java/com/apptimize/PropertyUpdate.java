package com.apptimize;

import java.util.HashMap;

/**
 * A user property that changed: its name and its encoded value.
 */
@SuppressWarnings("serial")
class PropertyUpdate extends HashMap<String, Object> {
    final UserIdentifier outer;

    PropertyUpdate(UserIdentifier identifier, String key, String encodedValue) {
        this.outer = identifier;
        put(key, encodedValue);
    }
}
