/*
 * Scans a bitmap row by row for pixels that differ from the top-left one, and returns their
 * bounding box.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** Finds the part of a screenshot that differs from its background, the colour of its top-left pixel. */
class CropDetector {
    /** The bounds of the pixels that differ, or null when the bitmap is all background. */
    Rect detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int background = bitmap.getPixel(0, 0);
        int[] row = new int[width];
        // The extremes start outside the bitmap, so the first differing pixel sets all four; a top
        // still below zero means none was found.
        int left = width;
        int top = -1;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            // Reading one row at a time keeps the buffer to width ints instead of the whole image.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (row[x] != background) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        // Rect's right and bottom are exclusive, hence the +1: a single differing pixel at (3,5)
        // gives Rect(3,5,4,6).
        return top < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}
