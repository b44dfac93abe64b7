/*
 * Adds one property handler to the registry that reads and writes a view's background as a
 * StateListValue. Values go through a StateListDrawableConverter built from the image loader's
 * adapter. A read wraps whatever background the view has into a state list, and a write sets the
 * value's drawable as the new background.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;

import java.util.Collections;

/**
 * Registers the background of any view (an activity's window included) as a state list, its drawables written as
 * the components of the ImageLoader's canvas (colours, the images it holds).
 */
final class BackgroundBinder {
    private BackgroundBinder() {
    }

    static void register(ViewPropertyRegistry registry, ImageLoader images) {
        // getViewClass returns View, so the handler applies to every view subclass.
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<View, StateListValue>() {
            @Override
            Class<View> getViewClass() {
                return View.class;
            }

            @Override
            void set(View view, StateListValue value) {
                view.setBackground(value.drawable);
            }

            /** A background that isn't a state list is the one state of a new list, as a copy; none is an empty list. */
            @Override
            StateListValue get(View view) {
                Drawable background = view.getBackground();
                StateListDrawable states = new StateListDrawable();
                if (background instanceof StateListDrawable) {
                    // An existing state list is returned as the same object, so changes made to it
                    // change the view's own background.
                    states = (StateListDrawable) background;
                } else if (background != null && background.getConstantState() != null) {
                    // The wildcard state matches every state set; a drawable without a constant
                    // state cannot be copied and is left out, which gives an empty list.
                    states.addState(StateSet.WILD_CARD, background.getConstantState().newDrawable());
                }
                // The second argument is always an empty list here.
                return new StateListValue(states, Collections.<int[]>emptyList());
            }
        }, new StateListDrawableConverter(images.newAdapter()), null));
    }
}
