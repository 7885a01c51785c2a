/*
 * Holds the view ids of the eKYC layouts as constants, so screen code uses core.IdRes rather than
 * the app's R class. Blank lines split the ids into groups that mix camelCase and snake_case
 * names. Several constants are named differently from the id they hold.
 */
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

    /**
     * In this group, status_text, info_text, action_button, guide_image and debug_image hold the
     * ids textView_instruction, secondaryTextView, button_confirm, imageView_face and
     * debugImageView. Look a view up in a layout by the name on the right.
     */
    public static final int root_view = R.id.root_view;
    /**
     * camera_view, cameraView and camera are three different ids, because R.id gives each id name
     * its own value. A view declared with one of them is not found through the others.
     */
    public static final int camera_view = R.id.camera_view;
    public static final int status_text = R.id.textView_instruction;
    public static final int info_text = R.id.secondaryTextView;
    public static final int action_button = R.id.button_confirm;
    public static final int overlay_layout = R.id.overlay_layout;
    public static final int guide_image = R.id.imageView_face;
    public static final int debug_image = R.id.debugImageView;

    public static final int ekycContainer = R.id.ekycContainer;

    public static final int matchingRoot = R.id.matchingRoot;
    public static final int progressBar = R.id.progressBar;
    public static final int startButton = R.id.startButton;
    public static final int backButton = R.id.backButton;
    public static final int statusText = R.id.statusText;
    public static final int hintText = R.id.hintText;
    public static final int recordingOverlay = R.id.recordingOverlay;
    public static final int countdownText = R.id.countdownText;
    public static final int displayRoot = R.id.displayRoot;
    public static final int toolbar = R.id.toolbar;
    public static final int videoView = R.id.videoView;
    public static final int retryButton = R.id.retryButton;
    public static final int checkButton = R.id.checkButton;
    public static final int playbackOverlay = R.id.playbackOverlay;

    /**
     * overlayLayout, actionButton, debugImage and guideImage are separate ids from overlay_layout,
     * action_button, debug_image and guide_image above, which point to other resources.
     */
    public static final int placeholderView = R.id.placeholderView;
    public static final int overlayLayout = R.id.overlayLayout;
    public static final int actionButton = R.id.actionButton;
    public static final int subtitleText = R.id.subtitleText;
    public static final int messageText = R.id.messageText;
    public static final int debugImage = R.id.debugImage;
    public static final int guideImage = R.id.guideImage;

    public static final int nfcLayout = R.id.nfcLayout;

    public static final int container_face_match = R.id.container_face_match;
    public static final int camera = R.id.camera;
    public static final int text_message = R.id.text_message;
    public static final int button_capture = R.id.button_capture;
    public static final int container_display = R.id.container_display;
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
    /**
     * The private constructor prevents instances; the class serves only its static constants.
     */
    private IdRes() {
    }
}
