/*
 * Builds a string-keyed map that describes an activity. The caller's class key maps to the
 * activity class name, and two optional entries hold the parent activity's class name and a page
 * adapter position. The static block fills a two-slot key table before any instance exists, and
 * the constructor reads both slots. The four source values are also kept as fields beside the map
 * entries.
 */
package com.apptimize;

import java.util.HashMap;

final class ActivityParamsMap extends HashMap<String, Object> {

    final String classKey;
    final Class classValue;
    final Class parentActivityClass;
    final Integer pageAdapterPosition;
    /**
     * Map keys for the optional entries: slot 1 holds the key for the parent class name and slot 0
     * the key for the page adapter position.
     */
    private static final String[] strings;

    static {
        // Fills the table in two passes. The first pass runs with next at -1 and takes the default
        // branch, which stores slot 0 and sets up a second pass with next 0. That pass stores slot
        // 1 and publishes the table.
        String[] decoded = new String[2];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int step = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // Each character is XORed with a key picked by its position modulo 5, so
                        // positions 0 and 5 share a key.
                        switch (pos % 5) {
                            case 0:
                                key = 103;
                                break;
                            case 1:
                                key = 5;
                                break;
                            case 2:
                                key = 16;
                                break;
                            case 3:
                                key = 58;
                                break;
                            default:
                                key = 26;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    // Once pos reaches the length, the processed buffer is interned and stored in
                    // the current slot.
                    String value = new String(buffer).intern();
                    int end = limit;
                    switch (step) {
                        case 0:
                            target[index] = value;
                            strings = decoded;
                            break decode;
                        default:
                            target[index] = value;
                            target = decoded;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    ActivityParamsMap(String classKey, Class classValue, Class parentActivityClass, Integer pageAdapterPosition) {
        this.classKey = classKey;
       	this.classValue = classValue;
        this.parentActivityClass = parentActivityClass;
        this.pageAdapterPosition = pageAdapterPosition;
        // classValue must be non-null because its name is read unconditionally. The other two
        // arguments are optional, and their entries are added only when they are non-null.
        put(classKey, classValue.getName());
        if (parentActivityClass != null) {
            put(strings[1], parentActivityClass.getName());
        }
        if (pageAdapterPosition != null) {
            put(strings[0], pageAdapterPosition);
        }
    }

}
