package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Registers the background of any view (an activity's window included), as an image the StringUtils loader holds. */
final class ActivityBinder {
    private ActivityBinder() {
    }

    static void register(ViewPropertyRegistry registry, StringUtils images) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<View, Drawable>() {
            @Override
            Class<View> getViewClass() {
                return View.class;
            }

            @Override
            void set(View view, Drawable value) {
                view.setBackground(value);
            }

            @Override
            Drawable get(View view) {
                return view.getBackground();
            }
        }, ImageBinder.adapter(images), null));
    }
}
