/*
 * Sets the activity's instruction text to the face-lost string, and is posted to the UI thread
 * when no face is detected.
 */
package com.obrarel.ekyc110.faceliveness;

import resources.R;

public class ShowFaceLostRunnable implements Runnable {
    private final FaceLivenessMatchingAuto activity;

    public ShowFaceLostRunnable(FaceLivenessMatchingAuto activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.instructionText.setText(R.string.face_liveness_face_lost);
    }
}
