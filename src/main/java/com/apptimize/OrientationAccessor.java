/*
 * Property accessor that binds a LinearLayout's orientation as an Integer through setOrientation
 * and getOrientation.
 */
package com.apptimize;

import android.widget.LinearLayout;

/** The orientation of linear layouts (LayoutHelper's binding). */
class OrientationAccessor extends ViewPropertyAccessor<LinearLayout, Integer> {
    @Override
    Class<LinearLayout> getViewClass() {
        return LinearLayout.class;
    }

    @Override
    void set(LinearLayout view, Integer value) {
        // The value is unboxed, so a null throws NullPointerException.
        view.setOrientation(value);
    }

    @Override
    Integer get(LinearLayout view) {
        return view.getOrientation();
    }
}
