/*
 * Stand-in for Firebase ML Vision's on-device text recognizer. It reads dark text on a lighter
 * background printed in a 5x7 dot-matrix face (digits and '-'), at any whole-number scale: it
 * finds the small dark marks, groups them into lines and characters, and matches each character
 * against the face's glyphs. Anything it can't match reads as '?'; an image without small dark
 * marks gives no blocks.
 */
package com.google.firebase.ml.vision.text;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseVisionTextRecognizer {
    /** The face's glyphs, each 7 rows of 5 dots. */
    public static final String CHARS = "0123456789-";
    public static final String[] GLYPHS = {
            ".###.#...##..###.#.###..##...#.###.", "..#...##....#....#....#....#...###.",
            ".###.#...#....#...#...#...#...#####", ".###.#...#....#..##.....##...#.###.",
            "...#...##..#.#.#..#.#####...#....#.", "######....####.....#....##...#.###.",
            "..##..#...#....####.#...##...#.###.", "#####....#...#...#...#....#....#...",
            ".###.#...##...#.###.#...##...#.###.", ".###.#...##...#.####....#...#..##..",
            "...............#####..............."};
    private static final int[][] TEMPLATES = new int[GLYPHS.length][];
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "text-recognizer");
        thread.setDaemon(true);
        return thread;
    });

    static {
        for (int i = 0; i < GLYPHS.length; i++) {
            boolean[][] dots = new boolean[7][5];
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 5; x++) {
                    dots[y][x] = GLYPHS[i].charAt(y * 5 + x) == '#';
                }
            }
            int left = 4;
            int right = 0;
            for (int y = 0; y < 7; y++) {
                for (int x = 0; x < 5; x++) {
                    if (dots[y][x]) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
            final int l = left;
            final int r = right;
            TEMPLATES[i] = sample((x, y) -> dots[y][x], l, 0, r - l + 1, 7);
        }
    }

    private interface Dots {
        boolean dark(int x, int y);
    }

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.call(EXECUTOR, () -> recognize(image.getBitmap()));
    }

    /** Samples a box into 5x7 cells, each dark or light by the pixel at its centre. */
    private static int[] sample(Dots dots, int left, int top, int width, int height) {
        int[] cells = new int[35];
        for (int gy = 0; gy < 7; gy++) {
            for (int gx = 0; gx < 5; gx++) {
                int x = left + (int) ((gx + 0.5f) * width / 5);
                int y = top + (int) ((gy + 0.5f) * height / 7);
                cells[gy * 5 + gx] = dots.dark(x, y) ? 1 : 0;
            }
        }
        return cells;
    }

    static FirebaseVisionText recognize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        boolean[] dark = new boolean[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            dark[i] = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000 < 96;
        }
        // Marks: dark patches (touching at edges or corners) small enough to be part of a character, left to right.
        List<Rect> marks = new ArrayList<>();
        boolean[] seen = new boolean[pixels.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || !dark[start]) {
                continue;
            }
            Rect box = new Rect(start % width, start / width, start % width, start / width);
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int p = queue.poll();
                box.union(p % width, p / width);
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int x = p % width + dx;
                        int n = p + dy * width + dx;
                        if (x >= 0 && x < width && n >= 0 && n < pixels.length && !seen[n] && dark[n]) {
                            seen[n] = true;
                            queue.add(n);
                        }
                    }
                }
            }
            // Patches at least an eighth of the image tall or a quarter of it wide are dropped, so
            // large characters read as nothing here, unlike Firebase ML Vision, which also reads
            // large text.
            if (box.height() < height / 8 && box.width() < width / 4) {
                marks.add(new Rect(box.left, box.top, box.right + 1, box.bottom + 1));
            }
        }
        marks.sort((a, b) -> a.left - b.left);
        // Lines: marks whose rows overlap.
        List<List<Rect>> lines = new ArrayList<>();
        List<Rect> bands = new ArrayList<>();
        for (Rect mark : marks) {
            int line = -1;
            for (int i = 0; i < bands.size() && line < 0; i++) {
                Rect band = bands.get(i);
                if (mark.top < band.bottom && mark.bottom > band.top && mark.left - band.right < band.height()) {
                    line = i;
                }
            }
            if (line < 0) {
                lines.add(new ArrayList<>());
                bands.add(new Rect(mark));
                line = lines.size() - 1;
            }
            lines.get(line).add(mark);
            bands.get(line).union(mark);
        }
        Dots dots = (x, y) -> dark[y * width + x];
        List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Rect band = bands.get(i);
            if (band.height() < 7) {
                continue;
            }
            StringBuilder text = new StringBuilder();
            Rect character = null;
            for (Rect mark : lines.get(i)) {
                if (character != null && mark.left <= character.right) {
                    character.union(mark);
                    continue;
                }
                if (character != null) {
                    text.append(classify(sample(dots, character.left, band.top, character.width(), band.height())));
                    if (mark.left - character.right > band.height() / 2) {
                        text.append(' ');
                    }
                }
                character = new Rect(mark);
            }
            text.append(classify(sample(dots, character.left, band.top, character.width(), band.height())));
            // Each line of marks becomes a block of its own, with the line's band as its box,
            // whereas Firebase ML Vision groups lines into blocks that can hold several lines.
            blocks.add(new FirebaseVisionText.TextBlock(text.toString(), band));
        }
        blocks.sort((a, b) -> a.getBoundingBox().top - b.getBoundingBox().top);
        return new FirebaseVisionText(blocks);
    }

    private static char classify(int[] cells) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < TEMPLATES.length; i++) {
            int distance = 0;
            for (int c = 0; c < 35; c++) {
                distance += cells[c] != TEMPLATES[i][c] ? 1 : 0;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return bestDistance <= 5 ? CHARS.charAt(best) : '?';
    }
}
