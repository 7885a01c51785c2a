/*
 * Sets the instruction text to the too-far string, and is posted to the UI thread when the face
 * box is TOO_SMALL.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.R;

public class ShowTooSmallRunnable implements Runnable {
    private final FaceLivenessMatchingAuto activity;

    public ShowTooSmallRunnable(FaceLivenessMatchingAuto activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.instructionText.setText(R.string.face_liveness_too_far);
    }
}
