/*
 * Sets the status text to the no-face hint; the Huawei frame handler posts it when no face is
 * found.
 */
package com.obrarel.ekyc110.faceliveness;

import core.StringRes;

public class ShowNoFaceTextTask implements Runnable {
    private final FaceLiveness liveness;

    public ShowNoFaceTextTask(FaceLiveness liveness) {
        this.liveness = liveness;
    }

    @Override public void run() {
        liveness.statusText.setText(StringRes.noFaceHint);
    }
}
