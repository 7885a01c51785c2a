/*
 * Sets the status text to the face-too-large message; the Huawei frame handler posts it for
 * TOO_LARGE results.
 */
package com.obrarel.ekyc110.faceliveness;

import core.StringRes;

public class ShowTooLargeTask implements Runnable {
    final FaceLiveness liveness;

    public ShowTooLargeTask(FaceLiveness faceLiveness) {
        this.liveness = faceLiveness;
    }

    @Override
    public void run() {
        this.liveness.statusText.setText(StringRes.face_too_large);
    }
}
