/*
 * Mutable state for one image capture: the compressor it uses, a ready flag, scale, bounds and
 * output buffer.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class CaptureState {

    final ImageCompressor compressor;

    public boolean ready;
    public double scale;
    public Rect bounds;
    public ByteArrayOutputStream buffer;
    public static boolean captureEnabled;

    /**
     * A new state starts not ready at scale 1.0, with bounds and buffer left null until the caller
     * sets them.
     */
    public CaptureState(ImageCompressor compressor) {
        this.compressor = compressor;
        this.ready = false;
        this.scale = 1.0;
    }

}
