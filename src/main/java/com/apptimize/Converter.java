package com.apptimize;

import java.lang.reflect.Method;

/**
 * Declares conversion from V to T, the Class of V, a reflective Method lookup that may throw
 * NoSuchMethodException, and an assign step.
 */
public interface Converter<T, V> {
    Class<V> getType();
    T convert(V value);
    Method getMethod() throws NoSuchMethodException;
    void assign(V value, T data);
}
