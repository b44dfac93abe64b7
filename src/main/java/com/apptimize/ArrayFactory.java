/*
 * Holds the registry's array type object for the JSONArray event type and has no behaviour of its
 * own.
 */
package com.apptimize;

import org.json.JSONArray;

/** The JSON array kind, made from the registry's array type. */
class ArrayFactory implements EventType<JSONArray> {
    final Object type;

    ArrayFactory(Object type) {
        this.type = type;
    }
}
