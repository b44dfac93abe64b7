/*
 * A HashMap that records an exception's stack trace text under a single static key when it is
 * built. The text comes from MiscUtils.stackTraceToString and passes through Checks.nullToEmpty.
 * The exception and the dispatcher are kept as fields.
 */
package com.apptimize;

import java.util.HashMap;

class ExceptionMap extends HashMap<String, Object> {
    final Exception exception;
    final Dispatcher dispatcher;
    private static final String key;

    /**
     * XORs each character with one of five fixed values cycling by index modulo 5, then interns
     * the result.
     */
    private static String decode(String str) {
        StringBuilder b = new StringBuilder("");
        int i;
        char c;
        for (int i2 = 0; i2 < str.length(); i2++) {
            c = str.charAt(i2);
            switch (i2 % 5) {
                case 0:
                    i = 2;
                    break;
                case 1:
                    i = 121;
                    break;
                case 2:
                    i = 41;
                    break;
                case 3:
                    i = 36;
                    break;
                default:
                    i = 64;
                    break;
            }
            b.append((char) (c ^ i));
        }
        return b.toString().intern();
    }

    static {
        // Computed once when the class loads, so the key is set before any constructor uses it.
        key = decode("");
    }

    ExceptionMap(Dispatcher dispatcher, Exception exception) {
        this.dispatcher = dispatcher;
        this.exception = exception;
        put(ExceptionMap.key, Checks.nullToEmpty(MiscUtils.stackTraceToString(exception)));
    }
}
