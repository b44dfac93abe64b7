/*
 * Abstract view property with a static factory. create casts its untyped arguments, so the
 * accessor must be a ViewPropertyAccessor and the adapter a TypeAdapter, else it throws
 * ClassCastException.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;

/** A named property of a class of views, as the registry keeps it. Its instances are BindingFactory objects. */
abstract class ViewHandler {
    abstract String getName();

    /** The setters whose calls change the property. */
    abstract List<Method> getSetters();

    /** A binding of the accessor's property, converted through the adapter (null: unchanged), watching the setter. */
    @SuppressWarnings("unchecked")
    static ViewHandler create(String name, Object accessor, Object adapter, Method setter) {
        ViewPropertyAccessor property = (ViewPropertyAccessor) accessor;
        // The binding takes its view class from the accessor.
        return new BindingFactory(name, property, property.getViewClass(), (TypeAdapter) adapter, setter);
    }
}
