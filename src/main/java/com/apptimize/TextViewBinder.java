/*
 * Registers four TextView properties with the registry. The text goes through a
 * StringCharSequenceAdapter, the size through a converter built from the resources' scaled
 * density, and the gravity through BindingFactory with GravityAccessor. The text colours go
 * through a ColorStateListConverter. Each accessor only reads or writes the view; turning a value
 * into its stored form is left to the adapter passed beside it.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;
import android.widget.TextView;

/** Registers the properties of text views: the text, its size (in scaled pixels), its vertical gravity and its colours. */
final class TextViewBinder {
    static final String TAG = TextViewBinder.class.getSimpleName();

    private TextViewBinder() {
    }

    static void register(ViewPropertyRegistry registry, Resources resources) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<TextView, CharSequence>() {
            @Override
            Class<TextView> getViewClass() {
                return TextView.class;
            }

            @Override
            void set(TextView view, CharSequence value) {
                // getText returns the view's own CharSequence, which may carry spans; the adapter
                // maps it to and from a String.
                view.setText(value);
            }

            @Override
            CharSequence get(TextView view) {
                return view.getText();
            }
        }, new StringCharSequenceAdapter(), null));
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<TextView, Number>() {
            @Override
            Class<TextView> getViewClass() {
                return TextView.class;
            }

            @Override
            void set(TextView view, Number pixels) {
                // set takes raw pixels (COMPLEX_UNIT_PX) and getTextSize also returns pixels, so
                // both directions agree. The density converter handles the scaled-pixel form named
                // in the class comment.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels.floatValue());
            }

            @Override
            Number get(TextView view) {
                return view.getTextSize();
            }
        }, DensityConverter.fromScaledDensity(resources), null));
        // Gravity is registered through BindingFactory rather than ViewHandler, with TextView as
        // the view class.
        registry.register(BindingFactory.create("", new GravityAccessor(), TextView.class));
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<TextView, ColorStateList>() {
            @Override
            Class<TextView> getViewClass() {
                return TextView.class;
            }

            @Override
            void set(TextView view, ColorStateList value) {
                // setTextColor with a ColorStateList replaces the colour for every state, not only
                // the default one.
                view.setTextColor(value);
            }

            @Override
            ColorStateList get(TextView view) {
                return view.getTextColors();
            }
        }, new ColorStateListConverter(), null));
    }
}
