/*
 * Registers one accessor for a ToggleButton's on-state text, converted through a
 * StringCharSequenceAdapter.
 */
package com.apptimize;

import android.widget.ToggleButton;

/** Registers the text toggle buttons show when on. */
final class ToggleBinder {
    private ToggleBinder() {
    }

    static void register(ViewPropertyRegistry registry) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<ToggleButton, CharSequence>() {
            @Override
            Class<ToggleButton> getViewClass() {
                return ToggleButton.class;
            }

            @Override
            void set(ToggleButton view, CharSequence value) {
                // Only the text shown while checked changes; the off text is left as it is.
                // Android redraws the label only when the button's state calls for it.
                view.setTextOn(value);
            }

            @Override
            CharSequence get(ToggleButton view) {
                return view.getTextOn();
            }
        }, new StringCharSequenceAdapter(), null));
    }
}
