/*
 * Base for adapters between a colour type and a JSON array. convert writes every int the subclass
 * returns, in order, while convertBack reads only the first three entries, so alpha is not carried
 * back.
 */
package com.apptimize;

import org.json.JSONArray;

/** Converts a colour value to the JSON array of its red, green, blue and alpha parts, and back from red, green and blue. */
public abstract class ValueConverter<T> implements TypeAdapter<JSONArray, T> {
    protected abstract int[] toRgbaArray(T value);

    protected abstract T fromRgb(int r, int g, int b);

    public abstract Class<T> getValueClass();

    @Override
    public JSONArray convert(T value) {
        JSONArray rgba = new JSONArray();
        for (int part : toRgbaArray(value)) {
            rgba.put(part);
        }
        return rgba;
    }

    @Override
    public T convertBack(JSONArray rgba) {
        // optInt gives 0 for a missing or non-numeric entry, so [255] becomes fromRgb(255, 0, 0).
        return fromRgb(rgba.optInt(0), rgba.optInt(1), rgba.optInt(2));
    }

    @Override
    public Class<T> getType() {
        return getValueClass();
    }

    @Override
    public Class<JSONArray> getOutputType() {
        return JSONArray.class;
    }
}
