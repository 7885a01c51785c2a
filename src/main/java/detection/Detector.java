package detection;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Finds objects in a bitmap of the model's input size.
 */
public interface Detector {
    List<Recognition> detect(Bitmap bitmap);

    /**
     * One object found: its label and confidence (0 to 1).
     */
    class Recognition {
        private final String label;
        private final float confidence;

        public Recognition(String label, float confidence) {
            this.label = label;
            this.confidence = confidence;
        }

        public String getLabel() {
            return label;
        }

        public float getConfidence() {
            return confidence;
        }
    }
}
