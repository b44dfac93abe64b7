package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * This class wraps the image loader so other code can hand it
 * loaded bitmaps.
 */
public class BitmapCacheWrapper
{
    final ImageLoader loader;

    BitmapCacheWrapper(ImageLoader loader)
    {
        this.loader = loader;
    }

    /**
     * Pass the provided bitmap for the given URI and version
     * to the ImageLoader
     */
    public void cacheBitmap(URI uri, Bitmap bitmap, int version)
    {
        loader.onBitmapLoaded(uri, bitmap, version);
    }
}
