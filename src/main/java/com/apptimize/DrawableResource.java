/*
 * Maps a Drawable to a component according to its runtime type.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** A view's drawable as the component that describes it; kinds no component knows become a placeholder. */
final class DrawableResource {
    final ComponentHost component;

    private DrawableResource(ComponentHost component) {
        this.component = component;
    }

    static DrawableResource wrap(Drawable drawable) {
        // A ColorDrawable or a BitmapDrawable becomes its own element; any other kind, including
        // null (instanceof is false), becomes a DefaultPlaceholder.
        if (drawable instanceof ColorDrawable) {
            return new DrawableResource(new ColorElement(null, ((ColorDrawable) drawable).getColor()));
        }
        if (drawable instanceof BitmapDrawable) {
            return new DrawableResource(new BitmapDrawableElement(null, (BitmapDrawable) drawable));
        }
        return new DrawableResource(new DefaultPlaceholder());
    }
}
