/*
 * A static equality test that compares numbers, then text, then anything else.
 */
package com.apptimize;

/** Compares a property's value on a view with the value a change set gives it. */
final class ValueUtils {
    private ValueUtils() {
    }

    static boolean isEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return NumberUtils.areEqual((Number) a, (Number) b);
        }
        // Text is compared by its characters, so a String and a StringBuilder holding "ab" are
        // equal.
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return a.toString().equals(b.toString());
        }
        // Two nulls are equal; null against any value is not.
        return a == null ? b == null : a.equals(b);
    }
}
