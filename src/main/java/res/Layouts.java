package res;

import com.obrarel.ekyc110.R;

/**
 * Layouts of the selfie screens.
 */
public final class Layouts {
    public static final int activity_face_match = R.layout.activity_face_match;
    public static final int activity_face_match_display = R.layout.activity_face_match_display;

    public static final int activity_hologram = R.layout.activity_hologram;

    private Layouts() {
    }
}
