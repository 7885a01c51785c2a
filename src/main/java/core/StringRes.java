/*
 * Holds the texts of the eKYC screens as constants, in groups split by blank lines. Many constants
 * are named differently from the string they hold, so when changing a text, find it by the
 * resource name on the right rather than by the constant.
 */
package core;

import com.obrarel.ekyc110.R;

/**
 * Texts of the eKYC screens.
 */
public final class StringRes {
    public static final int scanMykadFront = R.string.scanMykadFront;
    public static final int scanMykadBack = R.string.scanMykadBack;
    public static final int scanFrontOf = R.string.scanFrontOf;
    public static final int scanBackOf = R.string.scanBackOf;
    public static final int idDetected = R.string.idDetected;
    public static final int notReady = R.string.notReady;
    public static final int processingFront = R.string.processingFront;
    public static final int processingBack = R.string.processingBack;
    public static final int scanPassport = R.string.scanPassport;
    public static final int processingPassport = R.string.processingPassport;

    public static final int smile_prompt = R.string.smile_prompt;
    /**
     * In this group only smile_prompt keeps its resource name. The rest map to face_liveness_
     * strings and session_not_found under shorter names.
     */
    public static final int recording_finished = R.string.face_liveness_video_completed;
    public static final int session_invalid = R.string.session_not_found;
    public static final int face_too_large = R.string.face_liveness_too_close;
    public static final int face_too_small = R.string.face_liveness_too_far;
    public static final int video_conversion_in_progress = R.string.face_liveness_converting_video;

    public static final int statusProcessing = R.string.statusProcessing;
    public static final int statusInitial = R.string.statusInitial;
    public static final int prepareCountdown = R.string.prepareCountdown;
    public static final int promptCountdown = R.string.promptCountdown;
    public static final int statusRecorded = R.string.statusRecorded;
    /**
     * uploadingMessage reads face_liveness_saving, unlike its neighbours, which use resources with
     * matching names.
     */
    public static final int uploadingMessage = R.string.face_liveness_saving;
    public static final int displayTitle = R.string.displayTitle;
    /**
     * title holds faceMatchTitle; despite its plain name, it gives only that one title.
     */
    public static final int title = R.string.faceMatchTitle;

    public static final int countdownFormat = R.string.countdownFormat;

    /**
     * Each hint here reads a face_liveness_ string, with one constant for each head direction:
     * left, right, up and down.
     */
    public static final int positionFaceHint = R.string.face_liveness_centre_face;
    public static final int recordingHint = R.string.face_liveness_video_start;
    public static final int headLeftHint = R.string.face_liveness_head_turned_left;
    public static final int headRightHint = R.string.face_liveness_head_turned_right;
    public static final int headUpHint = R.string.face_liveness_head_tilted_up;
    public static final int headDownHint = R.string.face_liveness_head_tilted_down;
    public static final int noFaceHint = R.string.face_liveness_face_lost;

    public static final int nfcTitle = R.string.nfcTitle;
    public static final int nfcDisabled = R.string.nfcDisabled;
    public static final int nfcNotSupported = R.string.nfcNotSupported;
    /**
     * openSettings, cancel and retry drop the nfc prefix of their resources. They are the NFC
     * strings nfcOpenSettings, nfcCancel and nfcRetry, not general labels.
     */
    public static final int openSettings = R.string.nfcOpenSettings;
    public static final int cancel = R.string.nfcCancel;
    public static final int passportDataMissing = R.string.nfcPassportDataMissing;
    public static final int readingPassport = R.string.nfcReading;
    public static final int scanFailedTitle = R.string.nfcScanFailedTitle;
    public static final int scanFailedMessage = R.string.nfcScanFailedMessage;
    public static final int retry = R.string.nfcRetry;
    public static final int apiNotReady = R.string.nfcApiNotReady;

    private StringRes() {
    }
}
