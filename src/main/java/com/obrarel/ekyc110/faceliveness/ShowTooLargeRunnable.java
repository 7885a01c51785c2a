/*
 * Sets the instruction text to the too-close string, and is posted to the UI thread when the face
 * box is TOO_LARGE.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.R;

public class ShowTooLargeRunnable implements Runnable {
    private final FaceLivenessMatchingAuto activity;

    public ShowTooLargeRunnable(FaceLivenessMatchingAuto activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.instructionText.setText(R.string.face_liveness_too_close);
    }
}
