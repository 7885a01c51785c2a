/*
 * Stand-in for the TensorFlow Lite interpreter (its served AAR carries only native code). It runs
 * the SSD object-detection signature: one square RGB image in, then boxes, classes, scores and the
 * count out. Its "model" is plain text: "input float" (normalised to [-1, 1]) or "input uint8" (one
 * byte a channel), then one class a line, "index red green blue". A class is found where pixels of about that colour are, its
 * box is around them and its score grows with their share of the image.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Interpreter {
    private final List<int[]> classes = new ArrayList<>();
    private boolean quantized;

    public Interpreter(ByteBuffer model, Options options) {
        byte[] bytes = new byte[model.remaining()];
        model.duplicate().get(bytes);
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && parts[0].equals("input")) {
                quantized = parts[1].equals("uint8");
            } else if (parts.length == 4 && !line.startsWith("#")) {
                classes.add(new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])});
            }
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer image = ((ByteBuffer) inputs[0]).duplicate().order(((ByteBuffer) inputs[0]).order());
        image.rewind();
        int pixels = quantized ? image.remaining() / 3 : image.remaining() / 12;
        int side = (int) Math.round(Math.sqrt(pixels));
        float[][][] boxes = (float[][][]) outputs.get(0);
        float[][] found = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] count = (float[]) outputs.get(3);
        int[][] rgb = new int[pixels][3];
        for (int p = 0; p < pixels; p++) {
            for (int c = 0; c < 3; c++) {
                rgb[p][c] = quantized ? image.get() & 0xff : Math.round(image.getFloat() * 128f + 128f);
            }
        }
        int n = 0;
        for (int[] model : classes) {
            if (n >= scores[0].length) {
                break;
            }
            int matches = 0;
            int left = side;
            int top = side;
            int right = -1;
            int bottom = -1;
            for (int p = 0; p < pixels; p++) {
                int distance = Math.abs(rgb[p][0] - model[1]) + Math.abs(rgb[p][1] - model[2]) + Math.abs(rgb[p][2] - model[3]);
                if (distance < 90) {
                    matches++;
                    left = Math.min(left, p % side);
                    right = Math.max(right, p % side);
                    top = Math.min(top, p / side);
                    bottom = Math.max(bottom, p / side);
                }
            }
            if (matches > 0) {
                boxes[0][n] = new float[] {top / (float) side, left / (float) side, (bottom + 1) / (float) side,
                        (right + 1) / (float) side};
                found[0][n] = model[0];
                scores[0][n] = Math.min(1f, matches * 10f / pixels);
                n++;
            }
        }
        count[0] = n;
    }

    /** Interpreter settings; the stand-in needs none. */
    public static class Options {
        public Options setNumThreads(int threads) {
            return this;
        }
    }
}
