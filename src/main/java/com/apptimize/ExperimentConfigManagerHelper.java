/*
 * Null-tolerant equality: two nulls are equal, and null never equals a non-null value.
 */
package com.apptimize;

final class ExperimentConfigManagerHelper {
    private ExperimentConfigManagerHelper() {
    }

    static boolean areEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
