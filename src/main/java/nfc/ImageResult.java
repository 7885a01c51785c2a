package nfc;

import android.graphics.Bitmap;

/**
 * An image read from the passport chip: the picture and its JPEG bytes in Base64.
 */
public class ImageResult {
    private final Bitmap bitmap;
    private final String base64;

    public ImageResult(Bitmap bitmap, String base64) {
        this.bitmap = bitmap;
        this.base64 = base64;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getBase64() {
        return base64;
    }
}
