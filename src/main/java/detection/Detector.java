package detection;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Finds objects in a bitmap of the model's input size.
 */
public interface Detector {
    List<Recognition> detect(Bitmap bitmap);

    /**
     * One object found: its label, confidence (0 to 1) and place in the bitmap.
     */
    class Recognition {
        private final String label;
        private final float confidence;
        private final RectF location;

        public Recognition(String label, float confidence, RectF location) {
            this.label = label;
            this.confidence = confidence;
            this.location = location;
        }

        public String getLabel() {
            return label;
        }

        public float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }
    }
}
