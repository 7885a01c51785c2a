package detection;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/**
 * Builds an SSD object detector running a TensorFlow Lite model from the assets.
 */
public final class DetectorFactory {
    private static final int MAX_RESULTS = 10;
    private static final String ASSET_URI = "file:///android_asset/";

    private DetectorFactory() {
    }

    /**
     * @param modelFile the model in the assets
     * @param labelFile the labels, one a line, the first for the background, as an asset path or
     *                  file:///android_asset/ URI
     * @param inputSize the model's input width and height
     * @param isQuantized whether the model takes bytes rather than floats
     */
    public static Detector create(AssetManager assets, String modelFile, String labelFile, int inputSize,
            boolean isQuantized) throws IOException {
        List<String> labels = new ArrayList<>();
        String labelPath = labelFile.startsWith(ASSET_URI) ? labelFile.substring(ASSET_URI.length()) : labelFile;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(labelPath), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                labels.add(line);
            }
        }
        byte[] model;
        try (InputStream in = assets.open(modelFile)) {
            model = in.readAllBytes();
        }
        ByteBuffer modelBuffer = ByteBuffer.allocateDirect(model.length).order(ByteOrder.nativeOrder());
        modelBuffer.put(model).rewind();
        Interpreter interpreter = new Interpreter(modelBuffer, new Interpreter.Options().setNumThreads(2));
        return bitmap -> detect(interpreter, labels, bitmap, inputSize, isQuantized);
    }

    private static List<Detector.Recognition> detect(Interpreter interpreter, List<String> labels, Bitmap bitmap,
            int inputSize, boolean isQuantized) {
        int[] pixels = new int[inputSize * inputSize];
        bitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
        ByteBuffer input = ByteBuffer.allocateDirect(pixels.length * 3 * (isQuantized ? 1 : 4)).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            for (int shift = 16; shift >= 0; shift -= 8) {
                int value = (pixel >> shift) & 0xff;
                if (isQuantized) {
                    input.put((byte) value);
                } else {
                    input.putFloat((value - 128f) / 128f);
                }
            }
        }
        input.rewind();
        float[][][] locations = new float[1][MAX_RESULTS][4];
        float[][] classes = new float[1][MAX_RESULTS];
        float[][] scores = new float[1][MAX_RESULTS];
        float[] count = new float[1];
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, locations);
        outputs.put(1, classes);
        outputs.put(2, scores);
        outputs.put(3, count);
        interpreter.runForMultipleInputsOutputs(new Object[] {input}, outputs);
        List<Detector.Recognition> recognitions = new ArrayList<>();
        for (int i = 0; i < Math.min(MAX_RESULTS, (int) count[0]); i++) {
            // Labels start with the background class, which the model does not report.
            int label = (int) classes[0][i] + 1;
            recognitions.add(new Detector.Recognition(labels.get(label), scores[0][i]));
        }
        return recognitions;
    }
}
