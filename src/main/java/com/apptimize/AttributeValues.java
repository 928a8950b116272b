/*
 * Has a single static entry point, areEqual, under which two nulls are equal and a null is never
 * equal to a non-null.
 */
package com.apptimize;

/**
 * Compares attribute values: numbers by their value whatever their class, the rest by equals.
 */
final class AttributeValues {

    private AttributeValues() {
    }

    static boolean areEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            // Integer 5 and Long 5L match as longs, and Integer 5 and Double 5.0 match through the
            // double comparison below.
            if (isWhole(x) && isWhole(y)) {
                return x.longValue() == y.longValue();
            }
            return Double.compare(x.doubleValue(), y.doubleValue()) == 0;
        }
        return a.equals(b);
    }

    private static boolean isWhole(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
