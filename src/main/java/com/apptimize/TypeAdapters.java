/*
 * Supplies pass-through adapters whose input and output types are the same class, for values that
 * need no conversion.
 */
package com.apptimize;

/** Type adapters for values that a view and the JSON hold in the same form. */
class TypeAdapters {
    static boolean flag;

    /**
     * convert and convertBack return their argument itself, null included; getType and
     * getOutputType both return the given class.
     */
    static <T> TypeAdapter<T, T> forClass(final Class<T> type) {
        return new TypeAdapter<T, T>() {
            @Override
            public T convert(T value) {
                return value;
            }

            @Override
            public T convertBack(T value) {
                return value;
            }

            @Override
            public Class<T> getType() {
                return type;
            }

            @Override
            public Class<T> getOutputType() {
                return type;
            }
        };
    }
}
