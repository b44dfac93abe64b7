/*
 * Names the kinds of stored values. Each constant has a fixed prefix that qualifies keys in that
 * namespace.
 */
package com.apptimize;

/**
 * Namespaces of the stored values; a value's key is its namespace's prefix followed by its own key.
 */
enum KeyNamespace {
    STRING(""),
    BOOLEAN(""),
    INTEGER(""),
    DOUBLE(""),
    ARRAY(""),
    DEFAULTS(""),
    SESSION(""),
    GLOBAL("");

    private final String prefix;

    KeyNamespace(String prefix) {
        this.prefix = prefix;
    }

    String getPrefix() {
        return prefix;
    }

    /** The key without this namespace's prefix, or null if the key is not in this namespace. */
    String getUnqualifiedKey(String qualifiedKey) {
        // The prefix check comes first, so a key outside the namespace gives null instead of a
        // wrong substring; for a prefix p, the key p + "name" gives "name".
        return qualifiedKey.startsWith(prefix) ? qualifiedKey.substring(prefix.length()) : null;
    }
}
