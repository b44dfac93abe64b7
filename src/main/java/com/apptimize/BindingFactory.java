/*
 * Binds one named property on views of a given class. Reads go through the accessor's get and,
 * when an adapter exists, convert the view's value into its JSON form; writes run the reverse
 * conversion before the accessor's set. The setter method, when found, is recorded so getSetters
 * can report it. Every failure from the accessor or the adapter surfaces as a BindingException.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/** A property of views of one class: V the view, S the value as JSON holds it, T the value the view holds. */
class BindingFactory<V extends View, S, T> extends ViewHandler {
    private final String name;
    private final ViewPropertyAccessor<V, T> accessor;
    private final Class<? extends V> viewClass;
    private final TypeAdapter<S, T> adapter;
    /**
     * Holds at most one method: the setter given at construction, or none when that was null.
     */
    private final List<Method> setters = new ArrayList<>();

    BindingFactory(String name, ViewPropertyAccessor<V, T> accessor, Class<? extends V> viewClass, TypeAdapter<S, T> adapter, Method setter) {
        this.name = name;
        this.accessor = accessor;
        this.viewClass = viewClass;
        this.adapter = adapter;
        if (setter != null) {
            setters.add(setter);
        }
    }

    /** A binding of the accessor's property on views of the given class, its values unconverted, watching the accessor's setter. */
    @SuppressWarnings("unchecked")
    static ViewHandler create(String name, Object accessor, Class<? extends View> viewClass) {
        // The raw cast throws ClassCastException here when the object is not a
        // ViewPropertyAccessor.
        ViewPropertyAccessor property = (ViewPropertyAccessor) accessor;
        Method setter = null;
        try {
            setter = property.getSetterMethod();
        } catch (NoSuchMethodException e) {
            // A missing setter is only logged; the binding still reads and writes, but getSetters
            // returns an empty list.
            Logger.debug(TextViewBinder.TAG, "" + name, e);
        }
        return new BindingFactory(name, property, viewClass, null, setter);
    }

    @Override
    String getName() {
        return name;
    }

    @Override
    List<Method> getSetters() {
        return setters;
    }

    boolean appliesTo(View view) {
        // Subclasses of viewClass count as well, since isInstance accepts them.
        return viewClass.isInstance(view);
    }

    /** The view's value as JSON holds it. */
    Object readValue(View view) throws BindingException, JSONException {
        try {
            // A view of another class makes the cast throw ClassCastException, which is caught
            // below and wrapped like any other error.
            T value = accessor.get(viewClass.cast(view));
            return adapter == null ? value : adapter.convert(value);
        } catch (Exception e) { // the converters throw their checked exceptions undeclared
            throw new BindingException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void writeValue(View view, Object value) throws BindingException {
        try {
            // The generic casts are not checked at run time, so a value of the wrong type fails
            // inside set or convertBack and is wrapped as a BindingException.
            accessor.set(viewClass.cast(view), adapter == null ? (T) value : adapter.convertBack((S) value));
        } catch (Exception e) {
            throw new BindingException(e);
        }
    }
}
