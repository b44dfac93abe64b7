/*
 * Adds one handler to the registry that reads and writes the alpha of any View.
 */
package com.apptimize;

import android.view.View;

/** Registers the opacity of views, the one property a dialog's or popup's root view has. */
final class DialogBinder {
    private DialogBinder() {
    }

    static void register(ViewPropertyRegistry registry) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<View, Number>() {
            @Override
            Class<View> getViewClass() {
                return View.class;
            }

            @Override
            void set(View view, Number value) {
                // Any Number works, for example an Integer 1 becomes 1.0f; a null value throws
                // here.
                view.setAlpha(value.floatValue());
            }

            @Override
            Number get(View view) {
                return view.getAlpha();
            }
        }, null, null));
    }
}
