/*
 * Shared by the face detection stand-ins (ML Kit, HMS ML Kit): finds faces in an upright bitmap.
 * A face is a connected patch of skin-coloured pixels covering at least 1% of the picture and
 * roughly as tall as wide. Inside it, dark patches in the upper half are the eyes and a red patch
 * in the lower half is the mouth; the head angles, the eyes' openness and the smile are measured
 * from them. A picture without such a patch gives no faces.
 */
package visionstub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class FaceFinder {
    /** One face found. Angles are in degrees; probabilities between 0 and 1. */
    public static final class Found {
        public Rect box;
        /** Pitch: positive when the eyes sit high in the face (head tilted up). */
        public float angleX;
        /** Yaw: positive when the eyes sit right of the face's centre. */
        public float angleY;
        /** Roll: the slope of the line through the eyes. */
        public float angleZ;
        public float leftEyeOpen;
        public float rightEyeOpen;
        public float smiling;
    }

    private static final class Patch {
        final Rect box;
        final int count;

        Patch(Rect box, int count) {
            this.box = box;
            this.count = count;
        }
    }

    private interface Test {
        boolean accepts(int pixel);
    }

    private FaceFinder() {
    }

    static boolean isSkin(int pixel) {
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15 && max - min > 15 && !isLip(pixel);
    }

    static boolean isDark(int pixel) {
        return (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000 < 80;
    }

    static boolean isLip(int pixel) {
        return Color.red(pixel) > 110 && Color.red(pixel) - Color.green(pixel) > 80;
    }

    /** The connected patches (4-neighbours) of accepted pixels inside the area. */
    private static List<Patch> patches(int[] pixels, int width, Rect area, Test test) {
        List<Patch> found = new ArrayList<>();
        boolean[] seen = new boolean[pixels.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                int start = y * width + x;
                if (seen[start] || !test.accepts(pixels[start])) {
                    continue;
                }
                Rect box = new Rect(x, y, x + 1, y + 1);
                int count = 0;
                seen[start] = true;
                queue.add(start);
                while (!queue.isEmpty()) {
                    int p = queue.poll();
                    int px = p % width;
                    int py = p / width;
                    count++;
                    box.union(px, py, px + 1, py + 1);
                    int[] next = {px > area.left ? p - 1 : -1, px < area.right - 1 ? p + 1 : -1,
                            py > area.top ? p - width : -1, py < area.bottom - 1 ? p + width : -1};
                    for (int n : next) {
                        if (n >= 0 && !seen[n] && test.accepts(pixels[n])) {
                            seen[n] = true;
                            queue.add(n);
                        }
                    }
                }
                found.add(new Patch(box, count));
            }
        }
        return found;
    }

    public static List<Found> find(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        List<Found> faces = new ArrayList<>();
        for (Patch skin : patches(pixels, width, new Rect(0, 0, width, height), FaceFinder::isSkin)) {
            float aspect = (float) skin.box.height() / skin.box.width();
            if (skin.count * 100L >= pixels.length && aspect >= 0.6f && aspect <= 2.0f) {
                faces.add(measure(pixels, width, skin.box));
            }
        }
        return faces;
    }

    private static Found measure(int[] pixels, int width, Rect box) {
        Found face = new Found();
        face.box = box;
        int minimum = Math.max(4, box.width() * box.height() / 2000);
        Rect upper = new Rect(box.left, box.top, box.right, box.top + box.height() / 2);
        List<Rect> eyes = new ArrayList<>();
        for (Patch patch : patches(pixels, width, upper, FaceFinder::isDark)) {
            if (patch.count >= minimum) {
                eyes.add(patch.box);
            }
        }
        eyes.sort((a, b) -> a.left - b.left);
        if (eyes.size() >= 2) {
            Rect left = eyes.get(0);
            Rect right = eyes.get(eyes.size() - 1);
            float midX = (left.exactCenterX() + right.exactCenterX()) / 2;
            float midY = (left.exactCenterY() + right.exactCenterY()) / 2;
            face.angleY = (midX - box.exactCenterX()) / (box.width() / 2f) * 45f;
            face.angleX = (0.375f - (midY - box.top) / box.height()) * 200f;
            face.angleZ = (float) Math.toDegrees(Math.atan2(right.exactCenterY() - left.exactCenterY(),
                    right.exactCenterX() - left.exactCenterX()));
            face.leftEyeOpen = openness(left);
            face.rightEyeOpen = openness(right);
        }
        Rect lower = new Rect(box.left, box.top + box.height() / 2, box.right, box.bottom);
        for (Patch patch : patches(pixels, width, lower, FaceFinder::isLip)) {
            if (patch.count >= minimum) {
                float ratio = (float) patch.box.width() / box.width();
                face.smiling = Math.max(face.smiling, Math.min(1f, Math.max(0f, (ratio - 0.35f) / 0.15f)));
            }
        }
        return face;
    }

    /** An open eye is a round dark patch; a closed one a flat line. */
    private static float openness(Rect eye) {
        float ratio = (float) eye.height() / eye.width();
        return Math.min(1f, Math.max(0f, (ratio - 0.2f) / 0.4f));
    }
}
