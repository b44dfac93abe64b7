/*
 * Abstract typed getter and setter pair for one property of one view class, with a static helper
 * for partial gravity writes.
 */
package com.apptimize;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

/** Reads and writes one property of a class of views. */
abstract class ViewPropertyAccessor<V extends View, T> {
    abstract Class<V> getViewClass();

    /** The setter whose calls change the property; none by default. */
    Method getSetterMethod() throws NoSuchMethodException {
        return null;
    }

    abstract void set(V view, T value);

    abstract T get(V view);

    /** Sets the bits of the text view's gravity that the mask selects. */
    static void applyMaskedGravity(TextView view, Integer gravity, int mask) {
        // Keeps bits outside the mask: current 0x33, new 0x05, mask 0x07 gives (0x33 & ~0x07) |
        // (0x05 & 0x07) = 0x35.
        view.setGravity((view.getGravity() & ~mask) | (gravity & mask));
    }
}
