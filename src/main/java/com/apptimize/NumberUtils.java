/*
 * Static helpers for comparing boxed numbers and nullable integers.
 */
package com.apptimize;

final class NumberUtils {
    private NumberUtils() {
    }

    /** Whether two numbers hold the same value, whatever their boxed types. */
    static boolean areEqual(Number a, Number b) {
        if (a == null || b == null) {
            return a == b;
        }
        // If either side is floating point, both sides compare as doubles, so 1 equals 1.0;
        // Double.compare also makes NaN equal NaN and keeps 0.0 apart from -0.0.
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }
        // Otherwise both compare as longs, so Integer 5 equals Long 5.
        return a.longValue() == b.longValue();
    }

    /** Whether a comes before b; a missing value comes before any other. */
    static boolean precedes(Integer a, Integer b) {
        if (b == null) {
            return false;
        }
        // With both values present this is plain a < b; when both are null the result is false.
        return a == null || a < b;
    }
}
