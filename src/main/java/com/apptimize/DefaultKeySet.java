/*
 * A HashSet of strings that starts out holding the two entries from its table, with keys[1] added
 * before keys[0]. As a plain HashSet, it keeps no insertion order and callers can still change it.
 */
package com.apptimize;

import java.util.HashSet;

final class DefaultKeySet extends HashSet<String> {
    DefaultKeySet() {
        // If both entries are equal, the set holds a single item, since HashSet ignores
        // duplicates.
        add(keys[1]);
        add(keys[0]);
    }

    private static final String[] keys;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five keys picked by its position modulo 5, and the
        // result is interned.
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 42;
                        break;
                    case 1:
                        key = 68;
                        break;
                    case 2:
                        key = 120;
                        break;
                    case 3:
                        key = 122;
                        break;
                    default:
                        key = 10;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[slot] = new String(chars).intern();
        }
        keys = decoded;
    }
}
