/*
 * Stand-in for Firebase ML Vision's face detector settings.
 */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetectorOptions {
    public final int performanceMode;
    public final int classificationMode;

    private FirebaseVisionFaceDetectorOptions(Builder builder) {
        performanceMode = builder.performanceMode;
        classificationMode = builder.classificationMode;
    }

    public static class Builder {
        private int performanceMode = 1;
        private int classificationMode = 1;

        public Builder setPerformanceMode(int mode) {
            performanceMode = mode;
            return this;
        }

        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        public FirebaseVisionFaceDetectorOptions build() {
            return new FirebaseVisionFaceDetectorOptions(this);
        }
    }
}
