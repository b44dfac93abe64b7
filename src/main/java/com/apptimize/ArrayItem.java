/*
 * An immutable holder of one key string, read back through getKey.
 */
package com.apptimize;

/** An item of an ArrayValue, by key. */
class ArrayItem {
    private final String key;

    ArrayItem(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }
}
