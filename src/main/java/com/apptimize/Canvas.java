/*
 * Pairs draw, which records a bitmap drawable, with find, which maps JSON back to a cached bitmap;
 * writeJson is inherited from Host.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;

/** Visits drawable components: the bitmap ones draw their bitmap on it. Also the components' host. */
interface Canvas extends Host {
    void draw(BitmapDrawable drawable);

    /** The cached bitmap that JSON written by {@link #writeJson} names, or null. */
    BitmapDrawable find(JSONObject json);
}
