/*
 * Returns the OrientationAccessor it is given, typed as a ViewPropertyAccessor, since that class
 * reads and writes its own property.
 */
package com.apptimize;

/** Hands a bound view on as the accessor LayoutHelper binds: an OrientationAccessor reads and writes its property itself. */
final class TypeResolver {
    private TypeResolver() {
    }

    static ViewPropertyAccessor<?, ?> resolve(OrientationAccessor view) {
        return view;
    }
}
