/*
 * Read interface for values looked up by string key, with presence and enabled checks and a
 * whole-map view.
 */
package com.apptimize;

import java.util.Map;

public interface KeyValueStore {

    Object getValue(String key);

    boolean contains(String key);

    boolean isEnabled(String key);

    Map<String, Object> asMap();

}
