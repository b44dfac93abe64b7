/*
 * Holds a key and a value string on top of an ActionEntry. The pair can be read from a JSONObject,
 * written back to one, and shown in toString. Field names and text fragments come from a string
 * table filled when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class TaggedValue extends ActionEntry {
    private final String key;
    private final String value;

    public TaggedValue(String key, String value) {
        super(null);
        this.key = key;
        this.value = value;
    }

    public TaggedValue(JSONObject json) throws JSONException {
        super(json);
        // A null object yields a null key and value instead of throwing. With a non-null object,
        // getString throws JSONException when either field is absent.
        if (json != null) {
            // Reads the names in table entries 6 and 7, while writeJson writes under entries 1 and
            // 0, so reading and writing take their names from different slots.
            key = json.getString(ds[6]);
            value = json.getString(ds[7]);
        }
        else {
            key = null;
            value = null;
        }
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // Base fields are written first, then key and value. Under org.json, putting a null value
        // removes that name from the object.
        super.writeJson(json);
        json.put(ds[1], key);
        json.put(ds[0], value);
    }

    @Override
    public void toJson(JSONObject json) throws JSONException {
        // Delegates to writeJson, so both methods produce the same output.
        writeJson(json);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        prepare();
        // Appends value and then key to the base text, each after a separator from the table. A
        // null value or key is replaced by its own table entry.
        return super.toString() + ds[2] + (value == null ? ds[5] : value) + ds[4] + (key == null ? ds[3] : key);
    }

    /** string resources for TaggedValue */
    private static final String[] ds;

    /** string resource decryptor for TaggedValue */
    private static String decrypt(String s) {
        // Each character is XORed with one of five keys picked by its index modulo 5, and the
        // result is interned.
        char[] chars = s.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 53;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Eight entries are filled at class load, before any constructor, JSON method or toString
        // can read them.
        String[] strings = new String[8];
        strings[0] = decrypt("");
        strings[1] = decrypt("");
        strings[2] = decrypt("");
        strings[3] = decrypt("");
        strings[4] = decrypt("");
        strings[5] = decrypt("");
        strings[6] = decrypt("");
        strings[7] = decrypt("");
        ds = strings;
    }
}
