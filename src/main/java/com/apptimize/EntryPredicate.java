/*
 * A test that accepts or rejects one string-keyed map entry.
 */
package com.apptimize;

import java.util.Map;

public interface EntryPredicate {
    boolean matches(Map.Entry<String, Object> candidate);
}
