package capture;

import android.graphics.Bitmap;

/**
 * A camera frame as a bitmap, with the rotation that makes it upright.
 */
public class FrameBitmap {
    public final Bitmap bitmap;
    public final int rotation;

    public FrameBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }
}
