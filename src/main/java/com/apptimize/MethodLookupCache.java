/*
 * Memoises Component instances in a static cache built with a capacity of 10000, keyed by kind,
 * class, parent class and optional index. A lookup validates its arguments and builds a
 * MethodLookupKey. On a miss it creates a Component from an ActivityParamsMap of the same four
 * values and stores it, so later equal lookups get that instance while it stays cached.
 */
package com.apptimize;

public class MethodLookupCache {
    private static final BoundedCache<MethodLookupKey, Component> cache;
    private static final String[] errorMessages;

    static {
        // Index 0 holds the message for a null class and index 1 the message for a null kind,
        // matching the checks in find.
        errorMessages = new String[] { decode(""), decode("") };
        cache = new BoundedCache<MethodLookupKey, Component>(10000);
    }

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
                    i = 113;
                    break;
                case 1:
                    i = 30;
                    break;
                case 2:
                    i = 109;
                    break;
                case 3:
                    i = 69;
                    break;
                default:
                    i = 62;
                    break;
            }
            b.append((char) (c ^ i));
        }
        return b.toString().intern();
    }

    /**
     * Returns the cached Component for the given name and classes, creating it if absent.
     */
    public static Component find(String kind, Class<?> cls, Class<?> parentClass) {
        // Delegates with a null index, so this key differs from any key with an explicit index.
        return find(kind, cls, parentClass, null);
    }

    public static Component find(String kind, Class<?> cls, Class<?> parentClass, Integer index) {
        // kind is checked before cls, so when both are null the kind message is thrown.
        // parentClass and index are not checked here.
        if (kind == null) {
            throw new IllegalStateException(errorMessages[1]);
        }

        if (cls == null) {
            throw new IllegalStateException(errorMessages[0]);
        }

        MethodLookupKey key = new MethodLookupKey(kind, cls, parentClass, index);
        Component component = cache.get(key);
        // A miss creates and stores a new Component; a hit returns the stored one.
        if (component == null) {
            component = new Component(new ActivityParamsMap(kind, cls, parentClass, index));
            cache.put(key, component);
        }
        return component;
    }
}
