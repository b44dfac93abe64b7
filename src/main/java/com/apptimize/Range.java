/*
 * Reads and writes a pair of integers, min and max, as a two-element JSON array. fromJson requires
 * exactly two elements with min not greater than max, then builds the immutable pair. toJson
 * writes the pair back in the same order. A failure leaves as a ConfigFailure or as the JSON
 * library's own exception, rethrown unchecked.
 */
package com.apptimize;

import org.json.JSONArray;

public class Range {

    public static Range fromJson(JSONArray array) {
        try {
            // For example, [3, 7] passes, while [3] or [3, 7, 9] fails here.
            if (array.length() != 2) {
                throw new ConfigFailure(strings[2]);
            }
            final int min = array.getInt(0);
            final int max = array.getInt(1);
            // Equal bounds such as [5, 5] are allowed; [7, 3] fails with a message that includes
            // both numbers.
            if (min > max) {
                throw new ConfigFailure(strings[1] + min + strings[0] + max);
            }
            return new Range(min, max);
        } catch (Throwable t) {
            // The throw keyword only satisfies the compiler, because sneakyThrow never returns
            // normally.
            throw sneakyThrow(t);
        }
    }

    /**
     * Private, so every Range is created through the checks in fromJson.
     */
    private Range(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public JSONArray toJson() {
        JSONArray config = new JSONArray();
        config.put(min);
        config.put(max);
        return config;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private final int min;
    private final int max;

    /**
     * Index 2 is the wrong-length message; 1 and 0 go before the min and max values in the order
     * message.
     */
    private static final String strings[] = {
            decode(""),
            decode(""),
            decode("")
    };

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 64;
                    break;
                case 1:
                    mask = 2;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 121;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
