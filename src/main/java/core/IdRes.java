package core;

import com.obrarel.ekyc110.R;

/**
 * View ids of the eKYC screens.
 */
public final class IdRes {
    public static final int overlay = R.id.overlay;
    public static final int cameraView = R.id.cameraView;
    public static final int instructionText = R.id.instructionText;
    public static final int frameGuide = R.id.frameGuide;
    public static final int captureButton = R.id.captureButton;

    private IdRes() {
    }
}
