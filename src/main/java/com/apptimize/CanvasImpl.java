/*
 * Remembers the URI of the last bitmap drawn and writes it into JSON under
 * BitmapDrawableElement.label. find reads that label back and looks the drawable up in the
 * loader's map. Every access to the loader's maps holds the loader's lock.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** The canvas of the components over the images ImageLoader has loaded: names a bitmap by its URI and finds it again. */
class CanvasImpl implements Canvas {
    static final String tag = CanvasImpl.class.getSimpleName();
    final ImageLoader owner;
    /**
     * Only the latest draw is kept, so writeJson writes the URI of the last bitmap drawn; it is
     * null when none was drawn or the drawable was not in the map.
     */
    private URI drawn;

    CanvasImpl(ImageLoader owner) {
        this.owner = owner;
    }

    @Override
    public void draw(BitmapDrawable drawable) {
        synchronized (owner) {
            drawn = owner.uriByDrawable.get(drawable);
        }
    }

    @Override
    public void writeJson(JSONObject json) {
        try {
            // String.valueOf turns a null URI into the text null.
            json.put(BitmapDrawableElement.label, String.valueOf(drawn));
        } catch (JSONException e) {
            Logger.error(tag, "", e);
        }
    }

    @Override
    public BitmapDrawable find(JSONObject json) {
        synchronized (owner) {
            // URI.create throws IllegalArgumentException on text that is not a valid URI.
            return (BitmapDrawable) owner.drawables.get(URI.create(json.optString(BitmapDrawableElement.label)));
        }
    }

    /** Each use gets its own drawable, so that the cached one keeps its state. */
    @Override
    public Drawable decorate(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        // A drawable without a constant state is returned as is and is therefore shared.
        return state == null ? drawable : state.newDrawable(owner.getResources());
    }
}
