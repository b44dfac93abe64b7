/*
 * Turns a serialized string into a T, with JSON failures thrown as JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface Parser<T> {
    public T parse(String serialized) throws JSONException;
}
