/*
 * Sets the status text to the face-too-small message; the Huawei frame handler posts it for
 * TOO_SMALL results.
 */
package com.obrarel.ekyc110.faceliveness;

import core.StringRes;

public class ShowTooSmallTask implements Runnable {
    final FaceLiveness liveness;

    public ShowTooSmallTask(FaceLiveness faceLiveness) {
        this.liveness = faceLiveness;
    }

    @Override
    public void run() {
        this.liveness.statusText.setText(StringRes.face_too_small);
    }
}
