/*
 * Registers one accessor that reads and writes a TabHost's current tab index. No converter is
 * given, so the Integer is stored as it is.
 */
package com.apptimize;

import android.widget.TabHost;

/** Registers the current tab of tab hosts. */
final class TabBinder {
    private TabBinder() {
    }

    static void register(ViewPropertyRegistry registry) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<TabHost, Integer>() {
            @Override
            Class<TabHost> getViewClass() {
                return TabHost.class;
            }

            @Override
            void set(TabHost view, Integer value) {
                // A value such as 2 selects the third tab. A null value would fail to unbox.
                view.setCurrentTab(value);
            }

            @Override
            Integer get(TabHost view) {
                return view.getCurrentTab();
            }
        }, null, null));
    }
}
