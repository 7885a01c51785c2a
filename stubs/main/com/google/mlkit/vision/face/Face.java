/*
 * Stand-in for ML Kit's detected face.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import visionstub.FaceFinder;

public class Face {
    private final FaceFinder.Found found;

    Face(FaceFinder.Found found) {
        this.found = found;
    }

    public Rect getBoundingBox() {
        return found.box;
    }

    public float getHeadEulerAngleX() {
        return found.angleX;
    }

    public float getHeadEulerAngleY() {
        return found.angleY;
    }

    public float getHeadEulerAngleZ() {
        return found.angleZ;
    }

    /**
     * Never null, nor the eye values; ML Kit gives null without classification.
     */
    public Float getSmilingProbability() {
        return found.smiling;
    }

    public Float getLeftEyeOpenProbability() {
        return found.leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return found.rightEyeOpen;
    }
}
