/*
 * Holds the drawable ids of the eKYC screens as constants. The card and ID frame images come in
 * plain and detected pairs, while the passport frame has a single image.
 */
package core;

import com.obrarel.ekyc110.R;

/**
 * Images of the eKYC screens.
 */
public final class DrawableRes {
    public static final int mykadFront = R.drawable.mykad_front;
    public static final int mykadBack = R.drawable.mykad_back;
    public static final int mykadFrontDetected = R.drawable.mykad_front_detected;
    public static final int mykadBackDetected = R.drawable.mykad_back_detected;
    public static final int idFrame = R.drawable.id_frame;
    public static final int idFrameDetected = R.drawable.id_frame_detected;
    public static final int passportFrame = R.drawable.passport_frame;


    /**
     * These two constant names differ from their resources, face_position_center and
     * face_position_perfect, so search by the resource name.
     */
    public static final int faceGuideIdle = R.drawable.face_position_center;
    public static final int faceGuideActive = R.drawable.face_position_perfect;

    private DrawableRes() {
    }
}
