/*
 * Implementors fill a given JSON object, and return the drawable to use in place of one passed in.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/** Where drawable components are shown: writes what it knows of them into JSON and readies their drawables for use. */
interface Host {
    void writeJson(JSONObject json);

    Drawable decorate(Drawable drawable);
}
