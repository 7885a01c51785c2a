package kyc;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.media.Image;

import com.otaliastudios.cameraview.frame.Frame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import media.YuvConverter;

/**
 * Bitmap work for the camera screens: cropping pictures and turning preview frames into bitmaps.
 * Frames keep their own rotation; nothing here rotates.
 */
public class BitmapProcessor {

    /**
     * Crops the bitmap to the area, given as fractions of its width and height.
     */
    public Bitmap crop(RectF area, Bitmap bitmap) {
        int left = Math.max(0, Math.round(area.left * bitmap.getWidth()));
        int top = Math.max(0, Math.round(area.top * bitmap.getHeight()));
        int right = Math.min(bitmap.getWidth(), Math.round(area.right * bitmap.getWidth()));
        int bottom = Math.min(bitmap.getHeight(), Math.round(area.bottom * bitmap.getHeight()));
        if (right <= left || bottom <= top) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /**
     * Keeps a selfie: saves it as selfie.jpg in the folder and answers it.
     */
    public Bitmap process(File folder, Bitmap bitmap) {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "selfie.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save the selfie", e);
        }
        return bitmap;
    }

    /**
     * A preview frame, NV21 bytes or a YUV_420_888 image, as a bitmap.
     */
    public Bitmap frameToBitmap(Frame frame) {
        if (frame.getDataClass() == Image.class) {
            return imageToBitmap(frame.getData());
        }
        if (frame.getFormat() != ImageFormat.NV21) {
            throw new IllegalArgumentException("Unsupported frame format " + frame.getFormat());
        }
        byte[] data = frame.getData();
        return nv21ToBitmap(data, frame.getSize().getWidth(), frame.getSize().getHeight());
    }

    /**
     * A preview frame as an upright bitmap, turned by the frame's rotation.
     */
    public Bitmap frameToUprightBitmap(Frame frame) {
        Bitmap bitmap = frameToBitmap(frame);
        int rotation = frame.getRotationToUser();
        return rotation == 0 ? bitmap : KycApi.rotateBitmap(bitmap, rotation);
    }

    public Bitmap imageToBitmap(Image image) {
        byte[] nv21 = new YuvConverter().toNv21Buffer(image.getPlanes(), image.getWidth(), image.getHeight()).array();
        return nv21ToBitmap(nv21, image.getWidth(), image.getHeight());
    }

    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                int uv = uvRow + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                int r = clamp((int) (1.164f * luma + 1.596f * v));
                int g = clamp((int) (1.164f * luma - 0.813f * v - 0.391f * u));
                int b = clamp((int) (1.164f * luma + 2.018f * u));
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.min(255, Math.max(0, value));
    }
}
