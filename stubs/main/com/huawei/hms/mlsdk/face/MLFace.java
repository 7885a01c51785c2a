/*
 * Stand-in for HMS ML Kit's detected face.
 */
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

import visionstub.FaceFinder;

public class MLFace {
    private final FaceFinder.Found found;

    MLFace(FaceFinder.Found found) {
        this.found = found;
    }

    public Rect getBorder() {
        return found.box;
    }

    public float getRotationAngleX() {
        return found.angleX;
    }

    public float getRotationAngleY() {
        return found.angleY;
    }

    public float getRotationAngleZ() {
        return found.angleZ;
    }

    public MLFaceFeature getFeatures() {
        return new MLFaceFeature(found.leftEyeOpen, found.rightEyeOpen);
    }

    public MLFaceEmotion getEmotions() {
        return new MLFaceEmotion(found.smiling);
    }
}
