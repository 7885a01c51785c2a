/*
 * Records a short face video after a preparation countdown, uploads it for verification and
 * finishes with both server answers wrapped in one JSON object. onCreate reads the extras and,
 * once camera and audio permissions are present (asked for with request code 10 if needed),
 * setupCamera builds the camera and both timers. The start button runs recordTimer, and when it
 * finishes a video snapshot of recordSeconds is taken. The recording-start callback then runs
 * countdownTimer, which shows a prompt count and requests one picture snapshot. When the video
 * arrives, the UI is reset and uploadVideo sends it, with sendResult building the final result.
 * cameraView stays null until setupCamera runs, which is why each lifecycle method checks it.
 */
package com.obrarel.ekyc110.faceliveness;

import base.BaseActivity;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.VideoResult;
import androidx.core.app.ActivityCompat;
import kyc.KycApi;
import core.IdRes;
import core.IntegerRes;
import core.LayoutRes;
import core.StringRes;
import app.upload.OcrCallback;

import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;

import java.io.File;

public class FaceLivenessMatching extends BaseActivity {

    /**
     * The same array is used both to check and to request permissions, so the two stay in step.
     */
    public final String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    public int prepareSeconds = 3;
    public int promptSeconds = 5;

    /**
     * Field initializers run in order, so this starts at prepareSeconds (3); later it is only
     * reset by explicit assignments.
     */
    public int remainingSeconds = prepareSeconds;
    public TextView statusText;
    public Button startButton;
    public ProgressBar progressBar;
    public CameraView cameraView;
    public ImageView backButton;
    public TextView countdownText;
    public RelativeLayout overlay;
    public CountDownTimer recordTimer;
    public CountDownTimer countdownTimer;
    public TextView hintView;
    public String matchingResult;
    public String livenessResult;
    public int recordSeconds;
    /**
     * Starts at promptSeconds (5) and is decremented before each display, so the first tick shows
     * 4.
     */
    public int countdownValue = promptSeconds;
    /**
     * Replaced in onCreate by the CAMERA_FACING extra, which getStringExtra returns as null when
     * the extra is missing.
     */
    public String cameraFacing = "FRONT";
    public boolean exportFace = false;

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityFaceLivenessMatching);
        rootView = findViewById(IdRes.matchingRoot);

        // Only an error is shown here and setup goes on; uploadVideo checks the session again
        // before sending.
        if (!KycApi.client.hasSession()) {
            showError("Invalid session");
        }

        Intent intent = getIntent();
        this.exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        this.cameraFacing = intent.getStringExtra("CAMERA_FACING");

        boolean hasPermissions = KycApi.hasPermissions(context, requiredPermissions);

        if (hasPermissions) {
            setupCamera();
        } else {
            // Request code 10 is the one matched in onRequestPermissionsResult, which then runs
            // setupCamera.
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraView != null) cameraView.open();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) cameraView.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cameraView != null) cameraView.destroy();
    }
    //endregion

    public void setupCamera() {
        Resources resources = getResources();
        // Length of the recording in seconds, later multiplied by 1000 for takeVideoSnapshot.
        this.recordSeconds = resources.getInteger(IntegerRes.videoDuration);

        cameraView = findViewById(IdRes.cameraView);
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(toFacing(cameraFacing));
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // The prompt countdown is tied to the moment recording really starts, not to the
                // button press.
                countdownTimer.start();
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                statusText.setText(StringRes.statusProcessing);
                startButton.setActivated(false);
                super.onVideoTaken(result);
                hintView.setVisibility(View.GONE);
                countdownText.setVisibility(View.GONE);
                onVideoRecorded(result);
            }
        });

        progressBar = findViewById(IdRes.progressBar);
        startButton = findViewById(IdRes.startButton);
        startButton.setVisibility(View.VISIBLE);
        startButton.setOnClickListener(this::onStartClick);

        backButton = findViewById(IdRes.backButton);
        backButton.setOnClickListener(this::onBackClick);

        statusText = findViewById(IdRes.statusText);
        statusText.setText(StringRes.statusInitial);
        hintView = findViewById(IdRes.hintText);
        overlay = findViewById(IdRes.recordingOverlay);

        countdownText = findViewById(IdRes.countdownText);

        // Counts down before recording starts, then records for recordSeconds
        recordTimer = new CountDownTimer(prepareSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                runOnUiThread(this::updatePromptText);
                remainingSeconds--;
            }

            @Override
            public void onFinish() {
                runOnUiThread(this::showOverlay);
                // Every recording is written to the same video.mp4 in the app's external files
                // directory, replacing the previous one; with a videoDuration of 5 the snapshot
                // lasts 5000 ms.
                cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"), recordSeconds * 1000);
                remainingSeconds = prepareSeconds;
            }

            private void updatePromptText() {
                statusText.setText(getResources().getString(StringRes.prepareCountdown, remainingSeconds));
            }

            private void showOverlay() {
                statusText.setVisibility(View.GONE);
                overlay.setVisibility(View.VISIBLE);
                hintView.setVisibility(View.VISIBLE);
            }
        };

        // countdownTimer runs promptSeconds * 1000 = 5000 ms with 1000 ms ticks. updateCountdown
        // runs at once on the UI thread, so the check below sees the value already decremented:
        // the first tick goes 5 to 4, and the second goes 4 to 3 and requests the picture
        // snapshot.
        countdownTimer = new CountDownTimer(promptSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                runOnUiThread(this::updateCountdown);
                if (countdownValue == 3) {
                    cameraView.takePictureSnapshot();
                }
            }

            @Override
            public void onFinish() {
                // Reset so the next recording counts down from promptSeconds again.
                countdownValue = promptSeconds;
            }

            private void updateCountdown() {
                // The pre-decrement makes the shown number and the value checked in onTick the
                // same.
                countdownText.setText(getResources().getString(StringRes.promptCountdown, --countdownValue));
            }
        };
    }

    private void onBackClick(View view) {
        // Leaves the flow the same way as the display screen's exit dialog, through
        // finishCancelled.
        finishCancelled();
    }

    public final void onStartClick(View view) {
        // The progress bar stays visible through the countdown and the recording until resetUi
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        recordTimer.start();
    }

    public void onVideoRecorded(VideoResult result) {
        // The UI is reset before the upload starts, so the start button is visible and active
        // again while the loading indicator is shown.
        resetUi();
        uploadVideo(result);
    }

    public void resetUi() {
        remainingSeconds = prepareSeconds;
        startButton.setActivated(true);
        progressBar.setVisibility(View.GONE);
        startButton.setVisibility(View.VISIBLE);
        statusText.setText(StringRes.statusRecorded);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            try {
                // The real permission state is checked again instead of reading grantResults, so
                // both permissions must be held.
                boolean hasPermissions = KycApi.hasPermissions(context, requiredPermissions);

                if (hasPermissions) {
                    setupCamera();
                } else {
                    showError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError("Failed getting permissions, please try again");
            }
        }
    }

    public final void uploadVideo(VideoResult result) {
        if (!KycApi.client.hasSession()) {
            showError(getResources().getString(StringRes.session_invalid));
            return;
        }
        showLoading("", getString(StringRes.uploadingMessage));
        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object input) {
                hideLoading();
                // matchingResult keeps the raw response, and livenessResult is the same response
                // with the local file path added under "videoPath".
                matchingResult = (String) input;
                livenessResult =  KycApi.putJsonField((String) input, "videoPath", result.getFile().getAbsolutePath());
                sendResult();
            }

            @Override
            public void onError(Exception ex) {
                hideLoading();
                showError(ex.getMessage());
            }
        };

        try {
            KycApi.client.verifyVideo(result.getFile(), exportFace, false, getRequestParams())
                    .setCallback(callback)
                    .execute();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public void sendResult() {
        // Both strings are inserted unquoted, so each must already be a JSON value; for example,
        // {"a":1} and {"b":2} give {"matchingResult": {"a":1}, "livenessResult": {"b":2}}, and a
        // null field becomes the literal null.
        finishWithResult(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult));
    }

}
