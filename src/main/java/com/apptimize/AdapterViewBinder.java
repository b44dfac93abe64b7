/*
 * Registers one view handler for every AdapterView that reads the selected position and writes it
 * back with setSelection, so a stored integer position can be applied to a list or spinner.
 */
package com.apptimize;

import android.widget.AdapterView;

/** Registers the selected position of adapter views (lists, spinners). */
final class AdapterViewBinder {
    private AdapterViewBinder() {
    }

    static void register(ViewPropertyRegistry registry) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<AdapterView, Integer>() {
            @Override
            Class<AdapterView> getViewClass() {
                return AdapterView.class;
            }

            @Override
            void set(AdapterView view, Integer value) {
                view.setSelection(value);
            }

            @Override
            Integer get(AdapterView view) {
                // Gives AdapterView.INVALID_POSITION, -1, when nothing is selected.
                return view.getSelectedItemPosition();
            }
        }, null, null));
    }
}
