/*
 * Sets the instruction text to the same face-lost string for frames classified NOT_IN_POSITION,
 * and is posted to the UI thread.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.R;

public class ShowNotInPositionRunnable implements Runnable {
    private final FaceLivenessMatchingAuto activity;

    public ShowNotInPositionRunnable(FaceLivenessMatchingAuto activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.instructionText.setText(R.string.face_liveness_face_lost);
    }
}
