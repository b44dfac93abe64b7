/*
 * A JSONObject prefilled with fixed name-to-value entries for text ellipsizing. Four names map to
 * the ordinals of TextUtils.TruncateAt START, MIDDLE, END and MARQUEE, which are 0, 1, 2 and 3 in
 * that enum's declaration order. One more name maps to Integer.MAX_VALUE.
 */
package com.apptimize;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class EllipsizeConfig extends JSONObject {

    private static final String[] STRINGS;

    static {
        final String[] encoded = new String[]{"", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes a literal with a repeating five-value key
    private static String decode(String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            switch (i % 5) {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    EllipsizeConfig() {
        try {
            // The stored numbers are enum ordinals, so they follow TruncateAt's declaration order
            // rather than fixed constants.
            put(STRINGS[0], Integer.MAX_VALUE);
            put(STRINGS[2], TextUtils.TruncateAt.START.ordinal());
            put(STRINGS[5], TextUtils.TruncateAt.MIDDLE.ordinal());
            put(STRINGS[4], TextUtils.TruncateAt.END.ordinal());
            put(STRINGS[3], TextUtils.TruncateAt.MARQUEE.ordinal());
        } catch (final JSONException ex) {
            Logger.critical(TextViewBinder.TAG, STRINGS[1], ex);
        }
    }
}
