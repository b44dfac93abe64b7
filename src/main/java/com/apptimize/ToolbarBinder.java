/*
 * Registers one accessor for the title of android.widget.Toolbar views, stored through a
 * StringCharSequenceAdapter.
 */
package com.apptimize;

import android.widget.Toolbar;

/** Registers the title of toolbars, the bars that hold an activity's menu items. */
final class ToolbarBinder {
    private ToolbarBinder() {
    }

    static void register(ViewPropertyRegistry registry) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<Toolbar, CharSequence>() {
            @Override
            Class<Toolbar> getViewClass() {
                return Toolbar.class;
            }

            @Override
            void set(Toolbar view, CharSequence value) {
                view.setTitle(value);
            }

            @Override
            CharSequence get(Toolbar view) {
                // The title is returned as set, a CharSequence that may carry spans, or null when
                // none was set.
                return view.getTitle();
            }
        }, new StringCharSequenceAdapter(), null));
    }
}
