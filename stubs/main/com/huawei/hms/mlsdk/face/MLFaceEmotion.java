/*
 * Stand-in for HMS ML Kit's face emotions.
 */
package com.huawei.hms.mlsdk.face;

public class MLFaceEmotion {
    private final float smiling;

    MLFaceEmotion(float smiling) {
        this.smiling = smiling;
    }

    public float getSmilingProbability() {
        return smiling;
    }
}
