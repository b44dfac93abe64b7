/*
 * Reads and writes only the vertical part of a TextView's gravity. get masks the current gravity
 * with the vertical mask, so CENTER_VERTICAL combined with LEFT reads back as CENTER_VERTICAL. set
 * passes the same mask to the shared masked-gravity helper. The setter is looked up reflectively
 * by a fixed name taking an int.
 */
package com.apptimize;

import android.view.Gravity;
import android.widget.TextView;

import java.lang.reflect.Method;

class GravityAccessor extends ViewPropertyAccessor<TextView, Integer> {
    @Override
    public Class<TextView> getViewClass() {
        return TextView.class;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        return TextView.class.getMethod(setterName, int.class);
    }

    @Override
    public void set(TextView view, Integer gravity) {
        ViewPropertyAccessor.applyMaskedGravity(view, gravity, Gravity.VERTICAL_GRAVITY_MASK);
    }

    @Override
    public Integer get(TextView view) {
        return view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
    }

    private static final String setterName = "";
}
