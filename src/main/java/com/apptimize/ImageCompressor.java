/*
 * Turns a screenshot bitmap into a JPEG payload. The image is scaled so that its longer side
 * becomes 700 pixels and may then be cropped to a region found by the crop detector. The result is
 * compressed into a byte buffer and wrapped in a CaptureState with the bounds and scale used.
 * prepareImage keeps the whole scaled frame and marks the result ready; prepareCropped returns
 * null when no region is detected.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageCompressor {

    private CropDetector cropDetector;

    public ImageCompressor() {
        this.cropDetector = new CropDetector();
    }

    private double scaleFactor(Bitmap bitmap) {
        int length = Math.max(bitmap.getWidth(), bitmap.getHeight());
        double lengthLimit = 700.0;
        // Smaller images are enlarged as well; for example, a 1400x1000 bitmap gives 700 / 1400 =
        // 0.5.
        return lengthLimit / length;
    }

    private Bitmap scaleBitmap(Bitmap image, double scaleFactor) {
        // Adding 0.5 before the int cast rounds to nearest: 999 × 0.5 = 499.5, and adding 0.5
        // gives 500.
        int newHeight = (int)(image.getHeight() * scaleFactor + 0.5);
        int newWidth = (int)(image.getWidth() * scaleFactor + 0.5);

        return Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
    }

    private CaptureState buildPayload(Bitmap bitmap, double scaleFactor, Rect dimensions, boolean uncropped, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        CaptureState result = new CaptureState(this);
        result.buffer = output;
        result.bounds = dimensions;
        result.scale = scaleFactor;
        result.ready = uncropped;
        return result;
    }

    public CaptureState prepareImage(Bitmap screenshot, boolean includesGraphics) {
        boolean captureEnabled = CaptureState.captureEnabled;
        double scaleFactor = scaleFactor(screenshot);
        // Screenshots that include graphics get the lower JPEG quality of 30 instead of 80.
        int jpegQuality = includesGraphics? 30 : 80;
        Bitmap scaledBitmap = scaleBitmap(screenshot, scaleFactor);
        Rect dimensions = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
        CaptureState result = buildPayload(scaledBitmap, scaleFactor, dimensions, true, jpegQuality);
        if(captureEnabled) {
            Completion.flag = !Completion.flag;
        }
        return result;
    }

    public CaptureState prepareCropped(Bitmap screenshot) {
        double scaleFactor = scaleFactor(screenshot);
        int jpegQuality = 80;
        Bitmap scaledBitmap = scaleBitmap(screenshot, scaleFactor);
        // Detection runs on the scaled bitmap, so the returned bounds are in scaled coordinates.
        Rect dimensions = cropDetector.detect(scaledBitmap);
        if (dimensions == null) {
            return null;
        }
        Bitmap cropped = cropBitmap(scaledBitmap, dimensions);
        return buildPayload(cropped, scaleFactor, dimensions, false, jpegQuality);
    }

    private Bitmap cropBitmap(Bitmap image, Rect bounds) {
        // Right and bottom act as exclusive edges, so width and height are their differences from
        // left and top.
        return Bitmap.createBitmap(image, bounds.left, bounds.top, bounds.right - bounds.left,  bounds.bottom - bounds.top);
    }

}
