/*
 * Stand-in for HMS ML Kit's face features.
 */
package com.huawei.hms.mlsdk.face;

/**
 * Only eye openness; HMS features also include age.
 */
public class MLFaceFeature {
    private final float leftEyeOpen;
    private final float rightEyeOpen;

    MLFaceFeature(float leftEyeOpen, float rightEyeOpen) {
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
    }

    public float getLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public float getRightEyeOpenProbability() {
        return rightEyeOpen;
    }
}
