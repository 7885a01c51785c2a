/*
 * Stand-in for ML Kit's input image (ML Kit is not served here): it keeps the picture as an upright
 * bitmap.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import visionstub.VisionImages;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(VisionImages.upright(bitmap, rotationDegrees));
    }

    /** NV21 bytes; the image is kept upright. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        return new InputImage(VisionImages.fromNv21(data, width, height, rotationDegrees));
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(VisionImages.fromYuvImage(image, rotationDegrees));
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
