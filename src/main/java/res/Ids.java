package res;

import com.obrarel.ekyc110.R;

/**
 * View ids of the selfie screens.
 */
public final class Ids {
    public static final int container_face_match = R.id.container_face_match;
    public static final int camera = R.id.camera;
    public static final int text_message = R.id.text_message;
    public static final int button_capture = R.id.button_capture;
    public static final int container_display = R.id.container_display;
    public static final int toolbar = R.id.toolbar;
    public static final int image_view = R.id.image_view;
    public static final int button_cancel = R.id.button_cancel;
    public static final int button_verify = R.id.button_verify;

    private Ids() {
    }
}
