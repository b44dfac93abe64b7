/*
 * Wraps one dispatched action as a map. The constructor keeps the dispatcher, the provider and
 * action names, the argument array and two checksums in final fields. It also copies the names,
 * arguments and checksums into the map under keys from the strings table, plus one entry whose key
 * and value both come from that table. The typed fields and the map entries therefore describe the
 * same action.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ActionParams extends HashMap<String, Object> {
    ActionParams(ActionDispatcher dispatcher, String providerName, String actionName, Object[] args, long msgChecksum, long myChecksum) {
        final boolean boo = RuntimeFlags.enabled;
        this.dispatcher = dispatcher;
        this.providerName = providerName;
        this.actionName = actionName;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
        put(strings[0], strings[4]);
        put(strings[1], this.providerName);
        put(strings[2], this.actionName);
        // The map holds the Arrays.toString text of the arguments, such as [a, 1], not the array
        // itself, so later changes to its elements do not reach the map.
        put(strings[6], Arrays.toString(this.args));
        // Both long checksums are autoboxed to Long when put into the map.
        put(strings[3], this.msgChecksum);
        put(strings[5], this.myChecksum);
        if (BaseTask.enabled) { RuntimeFlags.enabled = (!boo); }
    }

    final ActionDispatcher dispatcher;
    final String providerName;
    final String actionName;
    final Object[] args;
    final long msgChecksum;
    final long myChecksum;

    private static final String[] strings = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    // Reverses the XOR masking applied to the string constants.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five positions, so position 7 uses the same mask as position
            // 2.
            switch (i % 5) {
                case 0:
                    mask = 87;
                    break;
                case 1:
                    mask = 20;
                    break;
                case 2:
                    mask = 100;
                    break;
                case 3:
                    mask = 58;
                    break;
                default:
                    mask = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
