/*
 * Holds the layout ids of the eKYC screens as constants. Most constants keep their layout's name,
 * with camelCase and snake_case mixed.
 */
package core;

import com.obrarel.ekyc110.R;

/**
 * Layouts of the eKYC screens.
 */
public final class LayoutRes {
    public static final int activityMykadOcr = R.layout.activity_mykad_ocr;
    public static final int activityPassportOcr = R.layout.activity_passport_ocr;

    /**
     * This is not activityFaceLiveness below: this constant inflates
     * activity_face_liveness_modified, while that one inflates activity_face_liveness.
     */
    public static final int activity_face_liveness = R.layout.activity_face_liveness_modified;

    public static final int activityEkyc = R.layout.activity_ekyc;

    public static final int activityFaceLivenessMatching = R.layout.activity_face_liveness_matching;
    public static final int activityFaceLivenessDisplay = R.layout.activity_face_liveness_display;

    public static final int activityFaceLiveness = R.layout.activity_face_liveness;

    public static final int activityPassportNfc = R.layout.activity_passport_nfc;
    public static final int dialogInstruction = R.layout.dialog_instruction;

    public static final int activity_face_match = R.layout.activity_face_match;
    public static final int activity_face_match_display = R.layout.activity_face_match_display;
    public static final int activity_hologram = R.layout.activity_hologram;
    private LayoutRes() {
    }
}
