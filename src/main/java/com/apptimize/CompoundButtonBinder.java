/*
 * Registers one property handler for CompoundButton. It carries the checked runtime flag, converts
 * values through the Boolean type adapter and uses a CompoundButton method found by reflection
 * that takes a primitive boolean.
 */
package com.apptimize;

import android.widget.CompoundButton;

public class CompoundButtonBinder {
    public static void registerCheckBox(ViewPropertyRegistry viewPropertyRegistry) {
        // Boolean.TYPE is the primitive boolean class, so the looked-up method has to accept
        // boolean rather than Boolean. keys[1] goes to the reflective lookup and keys[0] to
        // ViewHandler.create.
        viewPropertyRegistry.register(ViewHandler.create(keys[0], RuntimeFlags.CHECKED, TypeAdapters.forClass(Boolean.class), ReflectionHelper.findMethod(CompoundButton.class, Boolean.TYPE, keys[1])));
    }

    private static final String[] keys;

    // Decodes the obfuscated string table.
    static {
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        // Every character is XORed with a key cycling through five values by position modulo 5;
        // position 6, for example, uses the same key as position 1.
        for (int slot = 0; slot < encoded.length; slot++) {
            char[] chars = encoded[slot].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 12;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 25;
                        break;
                    case 3:
                        key = 101;
                        break;
                    default:
                        key = 26;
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
