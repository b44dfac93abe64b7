/*
 * Immutable key made of a kind string, two classes and an optional index, with value equality so
 * that lookups built from the same four parts find the same cache entry.
 */
package com.apptimize;

import java.util.Objects;

/** The key MethodLookupCache keeps its components under. */
final class MethodLookupKey {
    private final String kind;
    private final Class<?> type;
    private final Class<?> parent;
    private final Integer index;

    MethodLookupKey(String kind, Class<?> type, Class<?> parent, Integer index) {
        this.kind = kind;
        this.type = type;
        this.parent = parent;
        this.index = index;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof MethodLookupKey)) {
            return false;
        }
        MethodLookupKey key = (MethodLookupKey) other;
        // Classes are compared by identity, and index with Objects.equals so two null indexes
        // match; kind must not be null, since equals is called on it.
        return kind.equals(key.kind) && type == key.type && parent == key.parent && Objects.equals(index, key.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, type, parent, index);
    }
}
