/*
 * String-keyed map seeded at construction with two entries: one fixed string and the text the
 * given builder held at that moment. Later edits to the builder do not change the stored value,
 * because toString returns a new String.
 */
package com.apptimize;

import java.util.HashMap;

final class SummaryMap extends HashMap<String, Object> {

    final StringBuilder builder;
    private final static String[] keys;
    static {
        keys = new String[]{decode(""), decode(""), decode("")};
    }

    // Strings are stored XOR-masked and decoded on class load
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0: mask = 111; break;
                case 1: mask = 66; break;
                case 2: mask = 34; break;
                case 3: mask = 81; break;
                default: mask = 53; break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    SummaryMap(StringBuilder builder) {

        this.builder = builder;

        // The key at index 2 maps to the fixed value at index 0; the key at index 1 maps to the
        // builder's text.
        put(keys[2], keys[0]);
        put(keys[1], this.builder.toString());

    }

}
