/*
 * Holds a static boolean and two ViewPropertyAccessor constants that read and write one view
 * property each: a CompoundButton's checked state and a SearchView's query text. Each accessor
 * reports its view class, so callers can match a view before calling get or set.
 */
package com.apptimize;

import android.widget.CompoundButton;
import android.widget.SearchView;

/** Holds an opaque flag that stays off, and the property accessors of two binders. */
final class RuntimeFlags {
    static boolean enabled;

    /** The checked state of compound buttons (CompoundButtonBinder). */
    static final ViewPropertyAccessor<CompoundButton, Boolean> CHECKED = new ViewPropertyAccessor<CompoundButton, Boolean>() {
        @Override
        Class<CompoundButton> getViewClass() {
            return CompoundButton.class;
        }

        @Override
        void set(CompoundButton view, Boolean value) {
            // The Boolean is unboxed here, so a null value throws NullPointerException.
            view.setChecked(value);
        }

        @Override
        Boolean get(CompoundButton view) {
            return view.isChecked();
        }
    };

    /** The query text of search views (SearchViewBinder). */
    static final ViewPropertyAccessor<SearchView, CharSequence> TEXT = new ViewPropertyAccessor<SearchView, CharSequence>() {
        @Override
        Class<SearchView> getViewClass() {
            return SearchView.class;
        }

        @Override
        void set(SearchView view, CharSequence value) {
            // Passing false updates the query without submitting it, so no submit listener fires.
            view.setQuery(value, false);
        }

        @Override
        CharSequence get(SearchView view) {
            return view.getQuery();
        }
    };

    private RuntimeFlags() {
    }
}
