/*
 * Two-way conversion between a view-side type T and a stored form S, with both classes exposed for
 * lookup.
 */
package com.apptimize;

/** Converts a value of type T (a view's side) to its serialized form S and back. */
interface TypeAdapter<S, T> {
    S convert(T value);

    T convertBack(S value);

    Class<T> getType();

    Class<S> getOutputType();
}
