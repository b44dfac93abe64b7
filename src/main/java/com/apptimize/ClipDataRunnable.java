/*
 * Holds a context, a clip and a text; on run it looks up the clipboard service through the context
 * and makes the clip its primary clip, replacing what the clipboard held.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts the clip on the clipboard. */
class ClipDataRunnable implements Runnable {
    final Context context;
    final ClipData clip;
    final String text;

    ClipDataRunnable(Context context, ClipData clip, String text) {
        this.context = context;
        this.clip = clip;
        this.text = text;
    }

    @Override
    public void run() {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }
}
