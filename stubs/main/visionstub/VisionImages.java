/*
 * Shared by the vision stand-ins (ML Kit, HMS ML Kit): turns camera frames (NV21 bytes or
 * YUV_420_888 images) into upright bitmaps, rotating them by the frame's rotation.
 */
package visionstub;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

public final class VisionImages {
    private VisionImages() {
    }

    public static Bitmap upright(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap fromNv21(byte[] nv21, int width, int height, int rotationDegrees) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y >> 1) * width + (x & ~1);
                argb[y * width + x] = rgb(nv21[y * width + x] & 0xff, nv21[uv + 1] & 0xff, nv21[uv] & 0xff);
            }
        }
        return upright(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), rotationDegrees);
    }

    public static Bitmap fromYuvImage(Image image, int rotationDegrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = planes[0].getBuffer().get(y * planes[0].getRowStride() + x * planes[0].getPixelStride()) & 0xff;
                int chroma = (y / 2) * planes[1].getRowStride() + (x / 2) * planes[1].getPixelStride();
                argb[y * width + x] = rgb(luma, planes[1].getBuffer().get(chroma) & 0xff, planes[2].getBuffer().get(chroma) & 0xff);
            }
        }
        return upright(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), rotationDegrees);
    }

    private static int rgb(int luma, int u, int v) {
        float c = 1.164f * Math.max(0, luma - 16);
        int r = clamp(c + 1.596f * (v - 128));
        int g = clamp(c - 0.813f * (v - 128) - 0.391f * (u - 128));
        int b = clamp(c + 2.018f * (u - 128));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(float value) {
        return (int) Math.min(255, Math.max(0, value));
    }
}
