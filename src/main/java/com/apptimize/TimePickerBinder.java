/*
 * Registers one accessor for a TimePicker's hour, passed through as an Integer with no converter.
 */
package com.apptimize;

import android.widget.TimePicker;

/** Registers the hour of time pickers. */
final class TimePickerBinder {
    private TimePickerBinder() {
    }

    static void register(ViewPropertyRegistry registry) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<TimePicker, Integer>() {
            @Override
            Class<TimePicker> getViewClass() {
                return TimePicker.class;
            }

            @Override
            void set(TimePicker view, Integer value) {
                // setHour and getHour use the 24-hour value, 0 to 23, whatever the picker's
                // display mode, so 15 means 3 PM.
                view.setHour(value);
            }

            @Override
            Integer get(TimePicker view) {
                return view.getHour();
            }
        }, null, null));
    }
}
