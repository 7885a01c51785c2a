/*
 * Stand-in for HMS ML Kit's frame (not served here): NV21 bytes or a YUV image with a quadrant
 * (quarter turns to upright), read as an upright bitmap.
 */
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

import visionstub.VisionImages;

public class MLFrame {
    private final Bitmap bitmap;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static MLFrame fromByteBuffer(ByteBuffer data, Property property) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        return new MLFrame(VisionImages.fromNv21(bytes, property.width, property.height, property.quadrant * 90));
    }

    public static MLFrame fromMediaImage(Image image, int quadrant) {
        return new MLFrame(VisionImages.fromYuvImage(image, quadrant * 90));
    }

    public Bitmap readBitmap() {
        return bitmap;
    }

    public static class Property {
        final int width;
        final int height;
        final int quadrant;

        Property(int width, int height, int quadrant) {
            this.width = width;
            this.height = height;
            this.quadrant = quadrant;
        }

        public static class Creator {
            private int width;
            private int height;
            private int quadrant;

            /**
             * The format is ignored and the bytes are always read as NV21, unlike HMS ML Kit,
             * which reads them in the format set here.
             */
            public Creator setFormatType(int format) {
                return this;
            }

            public Creator setWidth(int width) {
                this.width = width;
                return this;
            }

            public Creator setHeight(int height) {
                this.height = height;
                return this;
            }

            public Creator setQuadrant(int quadrant) {
                this.quadrant = quadrant;
                return this;
            }

            public Property create() {
                return new Property(width, height, quadrant);
            }
        }
    }
}
