/*
 * Plays back a recorded video handed over through a static field and lets the user either retry,
 * which closes the screen with RESULT_CANCELED, or confirm, which uploads the file and finishes
 * with the server's JSON. The caller must call setRecordingResult before starting the activity,
 * because setupViews closes the screen at once when the field is null. VideoView callbacks drive
 * the screen: on prepare the view is resized, on completion a replay overlay appears, and tapping
 * the overlay or the video plays it again. onDestroy clears the shared recording unless the
 * activity is only being recreated for a configuration change.
 */
package com.obrarel.ekyc110.faceliveness;

import base.BaseActivity;
import com.otaliastudios.cameraview.VideoResult;
import kyc.KycApi;
import core.IdRes;
import core.LayoutRes;
import core.StringRes;
import app.upload.OcrCallback;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

public class FaceLivenessDisplay extends BaseActivity {

    /**
     * Static so that the recording survives from the activity that sets it into this one; it is
     * read in setupViews and uploadRecording and cleared in onDestroy.
     */
    public static VideoResult recordingResult;
    public VideoView videoView;
    public Button retryButton;
    public Button checkButton;

    /**
     * Holds the whole JSON string returned by putJsonField, not only a path, and is the value
     * passed to finishWithResult.
     */
    public String videoPath;
    public RelativeLayout playbackOverlay;

    public static VideoResult getRecordingResult() {
        return recordingResult;
    }

    public static void setRecordingResult(VideoResult result) {
        FaceLivenessDisplay.recordingResult = result;
    }

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityFaceLivenessDisplay);
        rootView = findViewById(IdRes.displayRoot);
        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Keep the recording across configuration changes only
        if (!isChangingConfigurations()) setRecordingResult(null);
    }

    @Override
    public void onBackPressed() {
        // Confirming leaves the whole flow through finishCancelled. "No" has no listener, so it only
        // dismisses the dialog.
        createAlertDialog("Exit", "Do you want to exit the process?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onExitConfirmed(dialog, which))
                .setNegativeButton(android.R.string.no, null)
                .create().show();
    }

    /**
     * Used by the retry button; it returns RESULT_CANCELED to the caller, while the back-press
     * dialog leaves through finishCancelled instead.
     */
    public void cancel() {
        setResult(RESULT_CANCELED);
        this.finish();
    }

    public void setupViews() {
        Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        setTitle(StringRes.displayTitle);

        // Read once into a final local so that the listeners below keep this recording even if the
        // static field changes later.
        final VideoResult result = recordingResult;
        // With no recording there is nothing to play, and result.getFile() below would throw, so
        // the screen closes before any view is wired.
        if (result == null) {
            finish();
            return;
        }

        videoView = findViewById(IdRes.videoView);
        videoView.setOnClickListener(this::onVideoClick);
        videoView.setVideoURI(Uri.fromFile(result.getFile()));
        videoView.setOnPreparedListener(mp -> onVideoPrepared(result, mp));
        videoView.setOnCompletionListener(this::onVideoCompleted);

        retryButton = findViewById(IdRes.retryButton);
        // The retry button is wired to onCancelClick, so retrying means cancel().
        retryButton.setOnClickListener(this::onCancelClick);
        checkButton = findViewById(IdRes.checkButton);
        checkButton.setOnClickListener(this::onCheckClick);
        playbackOverlay = findViewById(IdRes.playbackOverlay);
        playbackOverlay.setOnClickListener(this::onReplayClick);
    }
    //endregion

    //region Upload
    public final void uploadRecording() {
        // The session is checked before showLoading, so a missing session shows an error without
        // leaving a loading indicator open.
        if (!KycApi.client.hasSession()) {
            showError(getResources().getString(StringRes.session_invalid));
            return;
        }
        showLoading("", getString(StringRes.uploadingMessage));
        // Kept here, since onDestroy clears the static field if the user leaves before the answer.
        final VideoResult recording = getRecordingResult();
        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object result) {
                hideLoading();
                // The local absolute path of the uploaded file is added to the server JSON under
                // "videoPath", and that combined string becomes the activity result.
                videoPath =  KycApi.putJsonField((String) result, "videoPath", recording.getFile().getAbsolutePath());
                finishWithResult(videoPath);
            }

            @Override
            public void onError(Exception ex) {
                hideLoading();
                showError(ex.getMessage());
            }
        };

        // Exceptions thrown while building or starting the request are caught here; failures
        // reported later arrive through onError.
        try {
            KycApi.client.upload(recording.getFile(), getRequestParams())
                    .setCallback(callback)
                    .execute();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    //endregion

    //region UI Events
    public final void onVideoClick(View v) {
        playVideo();
    }

    public final void onVideoPrepared(VideoResult result, MediaPlayer mp) {
        // The view keeps its width and only its height is recomputed from the video's aspect
        // ratio.
        ViewGroup.LayoutParams lp = videoView.getLayoutParams();
        float videoWidth = mp.getVideoWidth();
        float videoHeight = mp.getVideoHeight();
        float viewWidth = videoView.getWidth();
        // Scale the view height to keep the video's aspect ratio
        lp.height = (int) (viewWidth * (videoHeight / videoWidth));
        videoView.setLayoutParams(lp);

        if (result.isSnapshot()) Log.e("VideoPreview", "The video full size is " + videoWidth + "x" + videoHeight);
    }

    public final void onVideoCompleted(MediaPlayer mp) {
        // After playback ends the overlay is shown, and tapping it calls onReplayClick.
        playbackOverlay.setVisibility(View.VISIBLE);
    }

    public final void onCancelClick(View v) {
        cancel();
    }

    public final void onCheckClick(View v) {
        Log.e(logTag, "CALLING WISE AI KYC CHECKING");
        uploadRecording();
    }

    public final void onReplayClick(View v) {
        // The overlay is hidden before replaying so that it does not cover the video.
        playbackOverlay.setVisibility(View.GONE);
        playVideo();
    }

    public void playVideo() {
        // The isPlaying guard keeps a tap during playback from calling start() again.
        if (!videoView.isPlaying()) videoView.start();
    }
    //endregion

    public final void onExitConfirmed(DialogInterface dialog, int which) {
        // Positive answer of the exit dialog; it ends the flow through finishCancelled rather than
        // returning to recording the way cancel() does.
        finishCancelled();
    }
}
