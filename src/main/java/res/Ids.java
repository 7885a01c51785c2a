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

    public static final int container_hologram = R.id.container_hologram;
    public static final int back_button = R.id.back_button;
    public static final int text_countdown = R.id.text_countdown;
    public static final int hibiscus_label = R.id.hibiscus_label;
    public static final int line_label = R.id.line_label;
    public static final int map_label = R.id.map_label;
    public static final int overlay_area = R.id.overlay_area;

    private Ids() {
    }
}
