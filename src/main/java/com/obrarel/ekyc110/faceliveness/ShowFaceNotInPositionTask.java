/*
 * Sets the status text to the no-face hint; the Huawei frame handler posts it for NOT_IN_POSITION
 * results.
 */
package com.obrarel.ekyc110.faceliveness;

import core.StringRes;

public class ShowFaceNotInPositionTask implements Runnable {
    private final FaceLiveness liveness;

    public ShowFaceNotInPositionTask(FaceLiveness liveness) {
        this.liveness = liveness;
    }

    @Override public void run() {
        liveness.statusText.setText(StringRes.noFaceHint);
    }
}
