/*
 * Single static lookup that wraps Class.getMethod.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Finds the public one-argument methods that binders watch. */
final class ReflectionHelper {
    static final String TAG = ReflectionHelper.class.getSimpleName();

    private ReflectionHelper() {
    }

    /** The public method of the class with the name and parameter type, or null. */
    static Method findMethod(Class<?> type, Class<?> parameterType, String name) {
        try {
            // getMethod matches only public methods, inherited ones included, whose single
            // parameter has exactly this type.
            return type.getMethod(name, parameterType);
        } catch (NoSuchMethodException e) {
            // A missing method is logged at debug level and turned into null.
            Logger.debug(TAG, "" + name, e);
            return null;
        }
    }
}
