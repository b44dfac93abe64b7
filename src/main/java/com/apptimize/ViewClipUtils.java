package com.apptimize;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

/**
 * Collection of view clip utilities.
 */
class ViewClipUtils {

    /**
     * Wrapper around the ViewGroup.getClipChildren() method.
     */
    @SuppressLint("NewApi")
    public static boolean getClipChildren(ViewGroup group) {
        return group.getClipChildren();
    }

}
