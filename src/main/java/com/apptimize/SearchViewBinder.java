/*
 * Registers one property handler for SearchView. It carries the text runtime flag, converts values
 * with a StringCharSequenceAdapter and uses a SearchView method found by reflection that takes a
 * CharSequence.
 */
package com.apptimize;

import android.widget.SearchView;

public class SearchViewBinder {
    public static void registerSearchView(ViewPropertyRegistry viewPropertyRegistry) {
        // CharSequence.class and keys[1] go to the reflective lookup, while keys[0] goes to
        // ViewHandler.create; the adapter is built fresh on each registration.
        viewPropertyRegistry.register(ViewHandler.create(keys[0], RuntimeFlags.TEXT, new StringCharSequenceAdapter(), ReflectionHelper.findMethod(SearchView.class, CharSequence.class, keys[1])));
    }

    private static final String[] keys;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // Every character is XORed with a key cycling through five values by position modulo 5;
        // position 7 uses the same key as position 2.
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 13;
                        break;
                    case 1:
                        key = 112;
                        break;
                    case 2:
                        key = 38;
                        break;
                    case 3:
                        key = 64;
                        break;
                    default:
                        key = 5;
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
