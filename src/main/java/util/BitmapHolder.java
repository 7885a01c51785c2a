/*
 * Shares one bitmap across threads; volatile lets a get see the latest set, or null before any
 * set.
 */
package util;

import android.graphics.Bitmap;

/**
 * Holds one bitmap.
 */
public class BitmapHolder {
    private volatile Bitmap bitmap;

    public void set(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap get() {
        return bitmap;
    }
}
