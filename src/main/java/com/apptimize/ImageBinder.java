/*
 * Adds to a ViewPropertyRegistry a handler for an ImageView's drawable, whose JSON form is the URI
 * text of an image the ImageLoader has loaded. The accessor reads and sets the drawable on the
 * view. The adapter maps between drawable and URI through the loader's two maps.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.net.URI;

/** Registers the image of image views, named in JSON by the URI of an image the ImageLoader holds. */
final class ImageBinder {
    private ImageBinder() {
    }

    static void register(ViewPropertyRegistry registry, Resources resources, ImageLoader images) {
        registry.register(ViewHandler.create("", new ViewPropertyAccessor<ImageView, Drawable>() {
            @Override
            Class<ImageView> getViewClass() {
                return ImageView.class;
            }

            @Override
            void set(ImageView view, Drawable value) {
                view.setImageDrawable(value);
            }

            @Override
            Drawable get(ImageView view) {
                return view.getDrawable();
            }
        }, adapter(images), null));
    }

    /** URI <-> the loaded image; an image the loader doesn't hold can't be set. */
    static TypeAdapter<String, Drawable> adapter(final ImageLoader images) {
        return new TypeAdapter<String, Drawable>() {
            @Override
            public String convert(Drawable value) {
                // A null drawable, or one the loader never loaded, such as a layout's own image,
                // reads as null.
                URI uri = value == null ? null : images.uriByDrawable.get(value);
                return uri == null ? null : uri.toString();
            }

            @Override
            public Drawable convertBack(String value) {
                // A malformed URI, through URI.create, and an unloaded one both throw
                // IllegalArgumentException, so setting fails rather than clearing the image.
                Drawable drawable = images.drawables.get(URI.create(value));
                if (drawable == null) {
                    throw new IllegalArgumentException(value);
                }
                return drawable;
            }

            @Override
            public Class<Drawable> getType() {
                return Drawable.class;
            }

            @Override
            public Class<String> getOutputType() {
                return String.class;
            }
        };
    }
}
