/*
 * Compares two values, lists or maps for equality, counting two nulls as equal.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Null-safe equality of values, lists and maps.
 */
class Equality {
    static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    static boolean listsEqual(List<?> a, List<?> b) {
        // Goes through List.equals, so two lists match when they hold equal elements in the same
        // order.
        return objectsEqual(a, b);
    }

    static boolean areEqual(Map<?, ?> a, Map<?, ?> b) {
        return objectsEqual(a, b);
    }
}
