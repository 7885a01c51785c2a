/*
 * Runs a face-liveness capture screen: camera frames go to a face detector, the widest face is
 * checked for a frontal head pose and for lying between an outer and an inner guide box, and while
 * it stays there a short video snapshot is recorded and then uploaded. Whether Huawei Mobile
 * Services are available decides whether the Huawei analyzer or ML Kit handles frames, and
 * initViews, initDetector and onVideoTaken each repeat that check so they pick the same side.
 * Frame handlers run on CameraView's frame-processing thread, skip frames while isProcessing is
 * set, and post every view change through runOnUiThread. frameCounter, isRecording and
 * isVideoFinished are shared by handlers, analyzers and the camera listener: analyzers raise or
 * zero the counter, handlers stop recording once it reaches recordFrameLimit, and onVideoTaken
 * accepts the video only if the limit was reached, otherwise resetting state so detection starts
 * again.
 */
package com.obrarel.ekyc110.faceliveness;

import crypto.CryptoConfig;
import core.DrawableRes;
import core.IdRes;
import core.LayoutRes;
import core.StringRes;

import kyc.KycApi;
import crypto.ResultEncryptor;

import base.BaseActivity;

import app.upload.OcrCallback;

import com.otaliastudios.cameraview.controls.Mode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import androidx.core.app.ActivityCompat;

public class FaceLiveness extends BaseActivity {

    /**
     * These views are null until initViews runs, which happens only after both permissions are
     * held.
     */
    public TextView statusText, subtitleText, messageText;

    public Button actionButton;

    public RelativeLayout overlayLayout;

    public ImageView guideImage, debugImage;

    /**
     * Four stroke paints, set up in initPaints, used only for the debug drawing in
     * analyzeHuaweiFaces.
     */
    public final Paint redPaint = new Paint();

    public final Paint bluePaint = new Paint();

    public final Paint greenPaint = new Paint();

    public final Paint yellowPaint = new Paint();

    /**
     * Set by the camera listener when a recording is accepted.
     */
    public VideoResult videoResult;

    public CameraView cameraView;

    /**
     * The ML Kit smile check also needs both eye-open probabilities below this value.
     */
    public final Float blinkThreshold = 0.4F;

    /**
     * A smile counts only when the detector's smiling probability is above this value.
     */
    public final Float smileThreshold = 0.3F;

    /**
     * Passed to takeVideoSnapshot as milliseconds, so the default 3 gives a 3000 ms cap per
     * snapshot.
     */
    public int videoDurationSeconds = 3;

    /**
     * When true, analyzeHuaweiFaces draws the face and guide boxes into a bitmap shown in
     * debugImage.
     */
    public boolean debugMode = false;

    public final int defaultCounter = 3;

    public int fallbackCounter = 3;

    public int retryCounter = 3;

    /**
     * Starts at construction time and is reset after each handled frame, so the timing log shows
     * milliseconds between handled frames.
     */
    public long lastFrameTime = System.nanoTime();

    public boolean isCreated = false;

    /**
     * Raw camera frame size, written at the top of every frame handler before the analyzers divide
     * by it in the scale helpers.
     */
    public int frameWidth = 0;

    public int frameHeight = 0;

    /**
     * View size taken from cameraView by each analyzer call, with the shorter side stored as width
     * and the longer as height.
     */
    public int viewWidth = 0;

    public int viewHeight = 0;

    /**
     * Recomputed as a side effect of every scaleWidth and scaleHeight call.
     */
    public float scaleX = 1.0F;

    public float scaleY = 1.0F;

    /**
     * Set while one frame is being analyzed; frames that arrive meanwhile are dropped instead of
     * queued.
     */
    public boolean isProcessing = false;

    /**
     * True from the moment a snapshot is requested until the handler stops it at the frame limit,
     * onVideoTaken or resetState clears it.
     */
    public boolean isRecording = false;

    /**
     * Once true, both frame handlers ignore all frames and onRecordFinished is allowed to upload.
     */
    public boolean isVideoFinished = false;

    public boolean isPaused = false;

    public boolean isNormalPose;

    /**
     * frameCounter only grows while this is true, and it picks which hint text and guide icon
     * appear when recording starts.
     */
    public boolean requireSmile = true;

    /**
     * Default of 15 is replaced by 30 in onCreate before any frame arrives.
     */
    public int recordFrameLimit = 15;

    /**
     * Count of consecutive accepted frames; the analyzers zero it on a bad pose, and the ML Kit
     * analyzer also on any position other than IN_POSITION.
     */
    public int frameCounter = 0;

    /**
     * Chooses the turn-your-head hint; when only the Z angle is out of range the analyzers leave
     * it at its previous value.
     */
    public HeadPose headPose = HeadPose.NORMAL;

    /**
     * Replaced in onCreate by the CAMERA_FACING intent extra.
     */
    public String cameraFacing = "FRONT";

    public MLFaceAnalyzer huaweiDetector;

    public FaceDetector mlKitDetector;

    /**
     * Handed to ML Kit's setPerformanceMode in initDetector; onCreate sets it before initViews
     * reads it.
     */
    public int mlKitMode = 1;

    /**
     * Read from the IF_ENCRYPTION extra; uploadVideo encrypts only if this and
     * CryptoConfig.isEnabled are both true.
     */
    public boolean encryptionEnabled = false;

    /**
     * Both permissions are checked and requested together, since the video snapshot records audio
     * as well as picture.
     */
    public final String[] requiredPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};

    public void startHwVideo() {
        // Guards against starting a second snapshot while one runs or after a video has been
        // accepted; each attempt writes to the same video.mp4 in the app's external files folder.
        if (!this.isRecording && !this.isVideoFinished) {
            Log.d(this.logTag, "takeVideo");
            this.isRecording = true;
            cameraView.takeVideoSnapshot(new File(this.getExternalFilesDir(null), "video.mp4"), videoDurationSeconds * 1000);
        }
    }

    public final void stopHwVideo() {
        // Unlike stopVideo this does not check isTakingVideo first, and the Huawei handler calls
        // it on every rejected frame.
        Log.e(this.logTag, "stopHWVideo");
        cameraView.stopVideo();
    }

    private final void startVideo() {
        // Sets isRecording even when the camera is already taking video, so the handler stops
        // asking to start one.
        if (!this.isRecording && !this.isVideoFinished) {
            Log.d(this.logTag, "takeVideo");
            this.isRecording = true;
            if (!cameraView.isTakingVideo()) {
                cameraView.takeVideoSnapshot(new File(this.getExternalFilesDir(null), "video.mp4"), videoDurationSeconds * 1000);
            }
        }
    }

    private final void stopVideo() {
        // Only stops a running video, so the ML Kit handler can call it on every rejected frame.
        if (cameraView.isTakingVideo()) {
            Log.e(this.logTag, "stopVideo");
            cameraView.stopVideo();
        }
    }

    public final void onRecordFinished(VideoResult result) {
        // Acts only after the camera listener has marked the video finished, so a restarted
        // attempt never reaches the upload.
        if (isVideoFinished) {
            Log.d(this.logTag, "onFinishRecord");
            statusText.setText(StringRes.recording_finished);
            overlayLayout.setVisibility(View.INVISIBLE);
            this.uploadVideo(result);
        }
    }

    private final void resetState() {
        // frameCounter is left as it is; the analyzers zero it on the next bad frame.
        this.isProcessing = false;
        this.isRecording = false;
        this.isVideoFinished = false;
        statusText.setText(StringRes.positionFaceHint);
    }

    public final void uploadVideo(VideoResult result) {
        // With the client not ready the video is not sent and the user sees an error instead.
        if (!KycApi.client.isReady()) {
            showError(getResources().getString(StringRes.notReady));
            return;
        }

        showLoading("", getString(StringRes.uploadingMessage));
        // The callback turns the server's request id into the screen's final result, encrypted or
        // plain.
        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object requestId) {
                FaceLiveness.this.hideLoading();

                // Encryption needs both the intent flag and the global crypto setting; either one
                // false sends plain JSON.
                boolean encryptResult = encryptionEnabled && CryptoConfig.isEnabled();

                try {
                    String resultText;

                    if (encryptResult) {
                        // Adds the local path of the recorded file as videoPath to the JSON
                        // returned by the upload.
                        String rawResult = KycApi.putJsonField((String) requestId, "videoPath", result.getFile().getAbsolutePath());
                        String encrypted = ResultEncryptor.encrypt(
                                rawResult,
                                CryptoConfig.getPublicKey(),
                                CryptoConfig.getIv(),
                                CryptoConfig.getKeyId(),
                                CryptoConfig.getAlgorithm(),
                                CryptoConfig.getPadding()
                        );

                        // The encrypted payload is wrapped with the session id so the receiver can
                        // match it to its key material.
                        JsonObject wrapper = new JsonObject();
                        wrapper.addProperty("sessionId", CryptoConfig.getSessionId());
                        wrapper.addProperty("encryptedResult", encrypted);
                        resultText = wrapper.toString();
                    } else {
                        resultText = KycApi.putJsonField((String) requestId, "videoPath", result.getFile().getAbsolutePath());
                    }

                    FaceLiveness.showResult(FaceLiveness.this, resultText);
                } catch (Exception e) {
                    e.printStackTrace();

                    // When encryption was asked for, a failure ends in an error rather than a
                    // plain-text result.
                    if (encryptResult) {
                        FaceLiveness.showError(FaceLiveness.this, e.getMessage());
                        return;
                    }

                    // Without encryption, a failure still finishes the screen by rebuilding the
                    // JSON with videoPath.
                    String fallbackResult = KycApi.putJsonField((String) requestId, "videoPath", result.getFile().getAbsolutePath());
                    FaceLiveness.showFallbackResult(FaceLiveness.this, fallbackResult);
                }
            }

            @Override
            public void onError(Exception error) {
                FaceLiveness.this.hideLoading();
                FaceLiveness.showError(FaceLiveness.this, error.getMessage());
            }
        };

        try {
            // Exceptions thrown while building or starting the request are shown as an error;
            // later failures arrive in onError.
            KycApi.client.upload(result.getFile(), this.getRequestParams()).setCallback(callback).execute();
        } catch (Exception exception) {
            showError(exception.getMessage());
        }
    }

    public final boolean isInside(Rect inner, Rect outer) {
        // Edges count as inside, so with outer (50,240,1030,1800) an inner (50,300,900,1800)
        // returns true.
        return outer.top <= inner.top && outer.left <= inner.left && outer.right >= inner.right && outer.bottom >= inner.bottom;
    }

    // 0: neither side of rectA is larger than rectB's, 1: one side is, 2: both are
    public final int compareSize(Rect rectA, Rect rectB) {
        // Example: a 1000x1500 rect against a 980x1560 rect has only the wider width, so the
        // result is 1; against 675x1080 both are larger and the result is 2.
        boolean heightBigger = rectA.bottom - rectA.top > rectB.bottom - rectB.top;
        boolean widthBigger = rectA.right - rectA.left > rectB.right - rectB.left;
        return !heightBigger && !widthBigger ? 0 : (heightBigger && widthBigger ? 2 : (heightBigger ? 1 : (widthBigger ? 1 : 0)));
    }

    public final int getNearestEdge(Rect rectA, Rect rectB) {
        // Tests in order whether rectB's left, right, top or bottom edge lies strictly within
        // rectA's span on that axis and returns 4, 6, 8 or 2 for the first match, or 0 if none
        // matches.
        return rectB.left > rectA.left && rectB.left < rectA.right ? 4 : (rectB.right > rectA.left && rectB.right < rectA.right ? 6 : (rectB.top > rectA.top && rectB.top < rectA.bottom ? 8 : (rectB.bottom > rectA.top && rectB.bottom < rectA.bottom ? 2 : 0)));
    }

    private float mapX(float x) {
        // Mirrors horizontally: with viewWidth 1080 and frameHeight 480, scaleX is 2.25, so frame
        // x 100 becomes 225 and maps to 1080 - 225 = 855.
        return (float) viewWidth - this.scaleWidth(x);
    }

    private float mapY(float y) {
        // Vertical positions are scaled but not mirrored.
        return this.scaleHeight(y);
    }

    private float scaleWidth(float x) {
        // Frame height is scaled onto view width, so the frame is treated as lying rotated a
        // quarter turn against the view.
        scaleX = (float) viewWidth / (float) frameHeight;
        return x * scaleX;
    }

    private float scaleHeight(float y) {
        // Frame width is scaled onto view height; with viewHeight 1920 and frameWidth 640, scaleY
        // is 3.0.
        scaleY = (float) viewHeight / (float) frameWidth;
        return y * scaleY;
    }

    public final void hideOverlayOnRecord() {
        // The Huawei handler uses this and the other OnRecord helpers and the showSmileGuide pair;
        // the ML Kit handler uses the helpers further down.
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public final void hideOverlayAndShowIconOnRecord() {
        overlayLayout.setVisibility(View.INVISIBLE);
        guideImage.setImageResource(DrawableRes.faceGuideIdle);
    }

    public final void showSmileGuide() {
        guideImage.setImageResource(DrawableRes.faceGuideActive);
    }

    public final void showSmileGuideAlt() {
        guideImage.setImageResource(DrawableRes.faceGuideActive);
    }

    /**
     * These static accessors and setters let the anonymous camera listener and the task classes
     * reach the activity's state.
     */
    public static Context getAppContext(FaceLiveness liveness) {
        return liveness.appContext;
    }

    public static String getLogTagSuccess(FaceLiveness liveness) {
        return liveness.logTag;
    }

    public static void showError(FaceLiveness liveness, String message) {
        liveness.showError(message);
    }

    public static String getLogTagRestart(FaceLiveness liveness) {
        return liveness.logTag;
    }

    public static String getLogTagSuccessMlKit(FaceLiveness liveness) {
        return liveness.logTag;
    }

    public static String getLogTagRestartMlKit(FaceLiveness liveness) {
        return liveness.logTag;
    }

    public static String getLogTagError(FaceLiveness liveness) {
        return liveness.logTag;
    }

    public static int getFrameCounter(FaceLiveness liveness) {
        return liveness.frameCounter;
    }

    public static void setFrameCounter(FaceLiveness liveness, int value) {
        liveness.frameCounter = value;
    }

    public static void setVideoResult(FaceLiveness liveness, VideoResult result) {
        liveness.videoResult = result;
    }

    public static int getRecordFrameLimit(FaceLiveness liveness) {
        return liveness.recordFrameLimit;
    }

    public static void setVideoFinished(FaceLiveness liveness, boolean value) {
        liveness.isVideoFinished = value;
    }

    public static void dispatchRecordFinished(FaceLiveness liveness, VideoResult result) {
        // Goes through onRecordFinished, which uploads only if isVideoFinished was set first.
        liveness.onRecordFinished(result);
    }

    public static void setRecording(FaceLiveness liveness, boolean value) {
        liveness.isRecording = value;
    }

    public static void restartDetection(FaceLiveness liveness) {
        // Used after a camera error or a recording that ended before the frame limit was reached.
        liveness.resetState();
    }

    public static void showResult(FaceLiveness liveness, String jsonResult) {
        // Both this and showFallbackResult end the screen the same way with the given JSON.
        liveness.finishWithResult(jsonResult);
    }

    public static void showFallbackResult(FaceLiveness liveness, String jsonResult) {
        liveness.finishWithResult(jsonResult);
    }

    public void initViews() {
        // Builds the camera pipeline, so it must run only after permissions are granted; onCreate
        // and onRequestPermissionsResult are its callers.
        View view = findViewById(IdRes.overlayLayout);
        overlayLayout = (RelativeLayout) view;
        view = findViewById(IdRes.actionButton);
        actionButton = (Button) view;
        // The action button is hidden; capture starts on its own once the face is in position.
        actionButton.setVisibility(View.GONE);

        view = findViewById(IdRes.statusText);
        statusText = (TextView) view;

        view = findViewById(IdRes.subtitleText);
        subtitleText = (TextView) view;

        view = findViewById(IdRes.messageText);
        messageText = (TextView) view;

        view = findViewById(IdRes.debugImage);
        debugImage = (ImageView) view;

        statusText.setText(StringRes.positionFaceHint);

        view = findViewById(IdRes.cameraView);
        cameraView = (CameraView) view;
        // Ties camera open and close to the activity lifecycle, alongside the explicit open and
        // close in onResume and onPause.
        cameraView.setLifecycleOwner(this);

        cameraView.setFacing(this.toFacing(cameraFacing));
        // Picture mode is set and recording uses takeVideoSnapshot, which captures from the
        // preview stream.
        cameraView.setMode(Mode.PICTURE);

        // SUCCESS means HMS is available. initDetector and the listener repeat the same
        // check, so the frame handler, the detector and the result handling all stay on one path.
        int result = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this);

        if (result == ConnectionResult.SUCCESS) {
            cameraView.addFrameProcessor(createHuaweiFrameListener());
        } else {
            cameraView.addFrameProcessor(createMlKitFrameListener());
        }

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(CameraException exception) {
                // A camera error only resets the flags; the frame handlers keep running and start
                // a new attempt.
                Log.d(FaceLiveness.getLogTagError(FaceLiveness.this), "CameraView - onCameraError");
                FaceLiveness.restartDetection(FaceLiveness.this);
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // The overlay is shown while recording and hidden again by the handlers when the
                // face leaves position or the limit is hit.
                overlayLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                super.onVideoTaken(result);
                if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(FaceLiveness.getAppContext(FaceLiveness.this)) == ConnectionResult.SUCCESS) {
                    // The video is accepted only if the count reached the limit while it ran; a
                    // snapshot that ended by its 3000 ms cap or an early stop falls through to a
                    // restart.
                    if (FaceLiveness.getFrameCounter(FaceLiveness.this) >= FaceLiveness.getRecordFrameLimit(FaceLiveness.this)) {
                        Log.d(FaceLiveness.getLogTagSuccess(FaceLiveness.this), "CameraView - Success");
                        FaceLiveness.setFrameCounter(FaceLiveness.this, 0);
                        FaceLiveness.setVideoResult(FaceLiveness.this, result);
                        // Removing the frame processors stops any further analysis once a video is
                        // accepted.
                        FaceLiveness.this.cameraView.clearFrameProcessors();
                        // Must come before dispatch, because onRecordFinished does nothing while
                        // isVideoFinished is false.
                        FaceLiveness.setVideoFinished(FaceLiveness.this, true);
                        FaceLiveness.dispatchRecordFinished(FaceLiveness.this, result);
                    } else {
                        Log.d(FaceLiveness.getLogTagRestart(FaceLiveness.this), "CameraView - Restart");
                        FaceLiveness.restartDetection(FaceLiveness.this);
                    }

                    // The Huawei path clears isRecording here in both cases; the ML Kit path
                    // relies on resetState or the handler having already cleared it.
                    FaceLiveness.setRecording(FaceLiveness.this, false);
                } else {
                    if (FaceLiveness.getFrameCounter(FaceLiveness.this) >= FaceLiveness.getRecordFrameLimit(FaceLiveness.this)) {
                        Log.d(FaceLiveness.getLogTagSuccessMlKit(FaceLiveness.this), "CameraView - Success");
                        FaceLiveness.setFrameCounter(FaceLiveness.this, 0);
                        FaceLiveness.setVideoResult(FaceLiveness.this, result);
                        FaceLiveness.this.cameraView.clearFrameProcessors();
                        FaceLiveness.setVideoFinished(FaceLiveness.this, true);
                        FaceLiveness.dispatchRecordFinished(FaceLiveness.this, result);
                    } else {
                        Log.d(FaceLiveness.getLogTagRestartMlKit(FaceLiveness.this), "CameraView - Restart");
                        FaceLiveness.restartDetection(FaceLiveness.this);
                    }
                }
            }
        });

        view = findViewById(IdRes.guideImage);
        // guideImage is looked up before initDetector, and is only touched by posted UI tasks from
        // the frame handlers.
        guideImage = (ImageView) view;
        // Builds the detector matching the frame processor chosen above.
        this.initDetector();
    }

    public void initPaints() {
        // The yellow paint is twice as thick as the others and draws the centered guide box in
        // debug mode.
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2.0F);

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2.0F);

        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2.0F);

        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4.0F);
    }

    public final FrameProcessor createMlKitFrameListener() {
        // Each frame is handled synchronously on CameraView's frame thread, so the blocking
        // detector wait below stalls only that thread.
        return frame -> this.onMlKitFrame(frame);
    }

    public final int rotationToIndex(int degrees) {
        // Maps rotation in degrees to a quarter-turn index: 0, 90, 180, 270 give 0, 1, 2, 3, and
        // any other value gives 0.
        if (degrees == 0) {
            return 0;
        } else if (degrees == 90) {
            return 1;
        } else if (degrees == 180) {
            return 2;
        } else {
            return degrees == 270 ? 3 : 0;
        }
    }

    public final FrameProcessor createHuaweiFrameListener() {
        return frame -> onHuaweiFrame(frame);
    }

    public final void initDetector() {
        // Only one detector is built; the other field stays null and only its matching frame
        // handler is ever installed.
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            MLFaceAnalyzerSetting options = new MLFaceAnalyzerSetting.Factory()
                    .setKeyPointType(1)
                    .setFeatureType(1).setFeatureType(132)
                    .setShapeType(2)
                    .setTracingAllowed(true, 1)
                    .setPerformanceType(2).setPoseDisabled(true)
                    .create();
            huaweiDetector = MLAnalyzerFactory.getInstance().getFaceAnalyzer(options);
        } else {
            FaceDetectorOptions mlKitOptions = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(mlKitMode)
                    .setClassificationMode(2)
                    .build();
            mlKitDetector = FaceDetection.getClient(mlKitOptions);
        }
    }

    public final void showDebugBitmap(Bitmap bitmap) {
        // Only called from the debug branch of analyzeHuaweiFaces, via the UI thread.
        debugImage.setImageBitmap(bitmap);
    }

    public final void showSmileIcon() {
        guideImage.setImageResource(DrawableRes.faceGuideActive);
    }

    public final void showSmileIconAlt() {
        guideImage.setImageResource(DrawableRes.faceGuideActive);
    }

    public final void hideOverlayAndShowGuide() {
        overlayLayout.setVisibility(View.INVISIBLE);
        guideImage.setImageResource(DrawableRes.faceGuideIdle);
    }

    public final void hideOverlay() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public final void hideOverlayAndShowIcon() {
        overlayLayout.setVisibility(View.INVISIBLE);
        guideImage.setImageResource(DrawableRes.faceGuideIdle);
    }

    public final void hideOverlayAndShowIconAlt() {
        overlayLayout.setVisibility(View.INVISIBLE);
        guideImage.setImageResource(DrawableRes.faceGuideIdle);
    }

    public final void onHuaweiFrame(Frame frame) {
        // Size is stored before the guard so the scale helpers see the current frame size even
        // when analysis is skipped.
        frameWidth = frame.getSize().getWidth();
        frameHeight = frame.getSize().getHeight();

        // One frame at a time and nothing after a video has been accepted.
        if (!isProcessing && !isVideoFinished) {
            isProcessing = true;

            MLFrame inputImage = null;
            // Byte-array frames are wrapped with explicit size and rotation; Image frames use
            // their own metadata; any other data class leaves inputImage null.
            if (frame.getDataClass() == byte[].class) {
                inputImage = MLFrame.fromByteBuffer(ByteBuffer.wrap((byte[]) frame.getData()), (new MLFrame.Property.Creator())
                        .setFormatType(17)
                        .setWidth(frame.getSize().getWidth())
                        .setHeight(frame.getSize().getHeight())
                        .setQuadrant(this.rotationToIndex(frame.getRotation()))
                        .create());
            } else if (frame.getDataClass() == Image.class) {
                inputImage = MLFrame.fromMediaImage((Image) frame.getData(), this.rotationToIndex(frame.getRotation()));
            }

            try {
                // Blocks until the analyzer returns the list of faces, which is why isProcessing
                // guards this method.
                List faces = (List) com.huawei.hmf.tasks.Tasks.await(huaweiDetector.asyncAnalyseFrame(inputImage));
                FacePosition result = analyzeHuaweiFaces(faces);

                // Rechecked after the blocking wait, since the camera listener may have accepted a
                // video meanwhile.
                if (!isVideoFinished) {
                    if (result == FacePosition.IN_POSITION) {
                        if (isNormalPose) {
                            // Recording starts on the first in-position frontal frame and the hint
                            // switches to the recording or smile text.
                            if (!isRecording) {
                                startHwVideo();
                                if (requireSmile) {
                                    runOnUiThread(() -> statusText.setText(StringRes.recordingHint));
                                    runOnUiThread(() -> showSmileGuide());
                                } else {
                                    runOnUiThread(() -> statusText.setText(StringRes.smile_prompt));
                                    runOnUiThread(() -> showSmileGuideAlt());
                                }
                            }

                            // Reaching the limit stops the video; onVideoTaken then sees the
                            // counter at or above the limit and accepts it.
                            if (frameCounter >= recordFrameLimit) {
                                Log.d(logTag, "CameraView - Stop Recording Video at Frame " + frameCounter);
                                runOnUiThread(() -> hideOverlayOnRecord());
                                stopHwVideo();
                                isRecording = false;
                            }
                        } else {
                            // Falls back to the general position hint when headPose is NORMAL,
                            // which happens when only the Z angle was out of range.
                            String message = getString(StringRes.positionFaceHint);
                            switch (headPose) {
                                case LEFT:
                                    message = getString(StringRes.headLeftHint);
                                    break;
                                case RIGHT:
                                    message = getString(StringRes.headRightHint);
                                    break;
                                case UPWARD:
                                    message = getString(StringRes.headUpHint);
                                    break;
                                case DOWNWARD:
                                    message = getString(StringRes.headDownHint);
                                    break;
                                default:
                                    break;
                            }
                            final String hint = message;
                            runOnUiThread(() -> statusText.setText(hint));
                            runOnUiThread(() -> hideOverlayAndShowIconOnRecord());
                            // The analyzer has already zeroed frameCounter for this pose, so a
                            // video ended here will be rejected and detection restarts.
                            stopHwVideo();
                        }
                    } else {
                        String logMessage = "Face Outside";
                        // NOT_IN_CENTER has no case here, so it only logs and stops the video like
                        // the other outside results.
                        switch (result) {
                            case NONE:
                                logMessage += "- no face";
                                runOnUiThread(new ShowNoFaceTextTask(this));
                                break;
                            case NOT_IN_POSITION:
                                logMessage += "- both fail";
                                runOnUiThread(new ShowFaceNotInPositionTask(this));
                                break;
                            case TOO_LARGE:
                                logMessage += "- big box fail";
                                runOnUiThread(new ShowTooLargeTask(this));
                                break;
                            case TOO_SMALL:
                                logMessage += "- small box fail";
                                runOnUiThread(new ShowTooSmallTask(this));
                                break;
                            default:
                                break;
                        }

                        Log.d(logTag, logMessage);
                        runOnUiThread(() -> hideOverlayAndShowGuide());
                        stopHwVideo();
                    }
                }
            } catch (Exception e) {
                String message = String.valueOf(e.getMessage());
                Objects.requireNonNull(message);
                Log.e("ML Frame: ", message);
            }

            Log.d(logTag, "System Time: " + ((System.nanoTime() - lastFrameTime) / 1_000_000));
            lastFrameTime = System.nanoTime();
            // Cleared even after an exception, so the next frame is analyzed.
            isProcessing = false;
        }
    }

    /**
     * Follows the same steps as onHuaweiFrame, but passes rotation in degrees, uses stopVideo and
     * sets hint texts directly instead of through the task classes.
     */
    public final void onMlKitFrame(Frame frame) {
        frameWidth = frame.getSize().getWidth();
        frameHeight = frame.getSize().getHeight();

        if (!isProcessing && !isVideoFinished) {
            isProcessing = true;

            InputImage inputImage = null;
            if (frame.getDataClass() == byte[].class) {
                inputImage = InputImage.fromByteArray((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotation(), 17);
            } else if (frame.getDataClass() == Image.class && ((Image) frame.getData()) != null) {
                inputImage = InputImage.fromMediaImage((Image) frame.getData(), frame.getRotation());
            }

            try {
                // Blocks until ML Kit returns the list of faces for this frame.
                List faces = (List) Tasks.await(mlKitDetector.process(inputImage));
                FacePosition result = analyzeMlKitFaces(faces, inputImage);

                // Rechecked because the camera listener may accept a video while this thread waits
                // on the detector.
                if (!isVideoFinished) {
                    if (result == FacePosition.IN_POSITION) {
                        if (isNormalPose) {
                            if (!isRecording) {
                                startVideo();
                                if (requireSmile) {
                                    runOnUiThread(() -> statusText.setText(StringRes.recordingHint));
                                    runOnUiThread(() -> showSmileIcon());
                                } else {
                                    runOnUiThread(() -> statusText.setText(StringRes.smile_prompt));
                                    runOnUiThread(() -> showSmileIconAlt());
                                }
                            }

                            // Same stop rule as the Huawei path; stopVideo only acts if the camera
                            // is still taking video.
                            if (frameCounter >= recordFrameLimit) {
                                Log.d(logTag, "CameraView - Stop Recording Video at Frame " + frameCounter);
                                runOnUiThread(() -> hideOverlay());
                                stopVideo();
                                isRecording = false;
                            }
                        } else {
                            String message = getString(StringRes.positionFaceHint);
                            switch (headPose) {
                                case LEFT:
                                    message = getString(StringRes.headLeftHint);
                                    break;
                                case RIGHT:
                                    message = getString(StringRes.headRightHint);
                                    break;
                                case UPWARD:
                                    message = getString(StringRes.headUpHint);
                                    break;
                                case DOWNWARD:
                                    message = getString(StringRes.headDownHint);
                                    break;
                                default:
                                    break;
                            }
                            final String hint = message;
                            runOnUiThread(() -> statusText.setText(hint));
                            runOnUiThread(() -> hideOverlayAndShowIcon());
                            stopVideo();
                        }
                    } else {
                        String logMessage = "Face Outside";
                        switch (result) {
                            case NONE:
                                logMessage += "- no face";
                                // No face and a face outside both boxes both show the general
                                // positioning hint.
                                runOnUiThread(() -> statusText.setText(StringRes.positionFaceHint));
                                break;
                            case NOT_IN_POSITION:
                                logMessage += "- both fail";
                                runOnUiThread(() -> statusText.setText(StringRes.positionFaceHint));
                                break;
                            case TOO_LARGE:
                                logMessage += "- big box fail";
                                runOnUiThread(() -> statusText.setText(StringRes.face_too_large));
                                break;
                            case TOO_SMALL:
                                logMessage += "- small box fail";
                                runOnUiThread(() -> statusText.setText(StringRes.face_too_small));
                                break;
                            default:
                                break;
                        }

                        Log.d(logTag, logMessage);
                        runOnUiThread(() -> hideOverlayAndShowIconAlt());
                        // Rejected frames always stop any running snapshot so that a video only
                        // covers frames in position.
                        stopVideo();
                    }
                }
            } catch (Exception e) {
                String message = String.valueOf(e.getMessage());
                Objects.requireNonNull(message);
                Log.e("Detector: ", message);
            }

            Log.d(logTag, "System Time: " + ((System.nanoTime() - lastFrameTime) / 1_000_000));
            lastFrameTime = System.nanoTime();
            isProcessing = false;
        }
    }

    public final FacePosition analyzeHuaweiFaces(List faces) {
        // An empty list returns NONE without touching frameCounter or the pose fields.
        if (faces.size() <= 0) {
            return FacePosition.NONE;
        }

        // Uses the longer view side as height so the boxes assume portrait, whatever the view
        // reports.
        int height = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int width = Math.min(cameraView.getHeight(), cameraView.getWidth());
        viewHeight = height;
        viewWidth = width;

        // I: Define bounding boxes
        int margin = 50;
        // For a 1080x1920 view the outer box is (50, 240, 1030, 1800): 50 px side margins, from
        // 2/16 to 15/16 of the height.
        Rect bigBox = new Rect(margin, viewHeight * 2 / 16, viewWidth - margin, viewHeight * 15 / 16);
        // For a 1080x1920 view the inner box is (202, 480, 877, 1560), using integer division.
        Rect smallBox = new Rect(viewWidth * 3 / 16, viewHeight * 4 / 16, viewWidth * 13 / 16, viewHeight * 13 / 16);

        // II: Create debugging canvas
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // III: Get most prominent face (largest box)
        Object mostProminentFace = null;

        // The face with the widest border wins; on equal width the earlier face in the list stays.
        for (Object faceObj : faces) {
            MLFace face = (MLFace) faceObj;
            if (mostProminentFace == null || face.getBorder().width() > ((MLFace) mostProminentFace).getBorder().width()) {
                mostProminentFace = face;
            }
        }

        MLFace prominentFace = (MLFace) mostProminentFace;

        // IV: Head pose and smile detection
        Log.d(logTag, "Face Smiling Prob" + prominentFace.getEmotions().getSmilingProbability());
        Log.d(logTag, "Blink with left " + prominentFace.getFeatures().getLeftEyeOpenProbability());
        Log.d(logTag, "Blink with right " + prominentFace.getFeatures().getRightEyeOpenProbability());

        // A frontal pose needs X strictly between -10 and 20, Y within ±12.5 and Z within ±7.5
        // degrees.
        if (!(prominentFace.getRotationAngleX() > -10.0F && prominentFace.getRotationAngleX() < 20.0F &&
                prominentFace.getRotationAngleY() >= -12.5 && prominentFace.getRotationAngleY() <= 12.5 &&
                prominentFace.getRotationAngleZ() >= -7.5 && prominentFace.getRotationAngleZ() <= 7.5)) {

            // Here a negative X at or beyond -10 is reported as UPWARD and X at or above 20 as
            // DOWNWARD.
            if (prominentFace.getRotationAngleX() <= -10.0F) {
                headPose = HeadPose.UPWARD;
                frameCounter = 0;
                isNormalPose = false;
            } else if (prominentFace.getRotationAngleX() >= 20.0F) {
                headPose = HeadPose.DOWNWARD;
                frameCounter = 0;
                isNormalPose = false;
            } else {
                // With X in range, Y picks left or right; if only Z is out of range headPose keeps
                // its previous value, though the counter is still zeroed.
                if (prominentFace.getRotationAngleY() < -12.5) {
                    headPose = HeadPose.LEFT;
                } else if (prominentFace.getRotationAngleY() > 12.5) {
                    headPose = HeadPose.RIGHT;
                }
                frameCounter = 0;
                isNormalPose = false;
            }
        } else {
            isNormalPose = true;
            headPose = HeadPose.NORMAL;

            // While requireSmile is false, a smiling probability above 0.3 sets it, and the
            // running video is stopped so recording restarts with counting enabled.
            if (!requireSmile && (prominentFace.getEmotions().getSmilingProbability() > smileThreshold)) {
                requireSmile = true;
                stopVideo();
            }

            // Each frontal frame adds one, so with a limit of 30 roughly thirty analyzed frames in
            // a row are needed before recording stops.
            if (requireSmile) {
                frameCounter++;
            }
        }

        // V: Log pose and scale bounding box
        Log.d(logTag, "Euler X : " + prominentFace.getRotationAngleX());
        Log.d(logTag, "Euler Y : " + prominentFace.getRotationAngleY());
        Log.d(logTag, "Euler Z : " + prominentFace.getRotationAngleZ());
        Log.d(logTag, "Frame counter : " + frameCounter);

        // The face box is rebuilt around its mapped center so that mirroring keeps left smaller
        // than right.
        float centerX = mapX(prominentFace.getBorder().centerX());
        float centerY = mapY(prominentFace.getBorder().centerY());
        float halfWidth = scaleWidth(prominentFace.getBorder().width() / 2.0F);
        float halfHeight = scaleHeight(prominentFace.getBorder().height() / 2.0F);

        Rect scaledFaceRect = new Rect(
                (int) (centerX - halfWidth),
                (int) (centerY - halfHeight),
                (int) (centerX + halfWidth),
                (int) (centerY + halfHeight)
        );

        // VI: Check if face in bounding boxes
        boolean isBigBoxInside = isInside(scaledFaceRect, bigBox);
        boolean isSmallBoxInside = isInside(smallBox, scaledFaceRect);
        // comparingSmallBox holds the size comparison against bigBox and comparingBigBox the
        // comparison against smallBox.
        int comparingSmallBox = compareSize(scaledFaceRect, bigBox);
        int comparingBigBox = compareSize(scaledFaceRect, smallBox);

        FacePosition position;

        // Example with the boxes above: a face rect (60, 300, 1000, 1700) is inside the outer box
        // and covers the inner one, so the result is IN_POSITION.
        if (isBigBoxInside && isSmallBoxInside) {
            position = FacePosition.IN_POSITION;
        } else if (!isBigBoxInside && !isSmallBoxInside) {
            position = FacePosition.NOT_IN_POSITION;
        } else if (comparingSmallBox == 0 && comparingBigBox == 2) {
            position = FacePosition.NOT_IN_CENTER;
        } else if (comparingSmallBox == 2 || comparingSmallBox == 1) {
            position = FacePosition.TOO_LARGE;
        } else if (comparingBigBox == 0 || comparingBigBox == 1) {
            position = FacePosition.TOO_SMALL;
        } else {
            position = FacePosition.NONE;
        }

        // VII: Draw debug info
        if (debugMode) {
            // The face box is green when in position and blue otherwise; both guide boxes are red.
            Paint facePaint = (position == FacePosition.IN_POSITION) ? greenPaint : bluePaint;
            canvas.drawRect(scaledFaceRect, facePaint);
            canvas.drawRect(bigBox, redPaint);
            canvas.drawRect(smallBox, redPaint);

            activity.runOnUiThread(() -> showDebugBitmap(bitmap));

            // The yellow box is 85% of the width and 30% of the height around the center: for
            // 1080x1920 it spans 918 by 576 pixels.
            Point center = new Point(width / 2, height / 2);
            int halfBoxWidth = (width * 85 / 100) / 2;
            int halfBoxHeight = (height * 30 / 100) / 2;

            Rect faceGuideBox = new Rect(
                    center.x - halfBoxWidth,
                    center.y - halfBoxHeight,
                    center.x + halfBoxWidth,
                    center.y + halfBoxHeight
            );
            canvas.drawRect(faceGuideBox, yellowPaint);

            Log.e(logTag, "----DEBUGGING LOG END----");
        }

        return position;
    }

    /**
     * Works like analyzeHuaweiFaces but with a taller-centered inner box, an extra closed-eyes
     * condition for the smile, and no debug drawing.
     */
    public final FacePosition analyzeMlKitFaces(List list, InputImage inputImage) {
        // Stays NONE for an empty list or when no position case below matches.
        FacePosition result = FacePosition.NONE;

        if (list.size() <= 0) {
            return result;
        }

        int height = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int width = Math.min(cameraView.getHeight(), cameraView.getWidth());
        this.viewHeight = height;
        this.viewWidth = width;

        // I: Define bounding boxes
        int margin = 50;
        Rect bigBox = new Rect(margin, viewHeight * 2 / 16, viewWidth - margin, viewHeight * 15 / 16);
        // The inner box here is shorter than the Huawei one: for 1080x1920 it is (202, 720, 877,
        // 1320).
        Rect smallBox = new Rect(viewWidth * 3 / 16, viewHeight * 6 / 16, viewWidth * 13 / 16, viewHeight * 11 / 16);

        // III: Get most prominent face (largest box)
        Face mostProminentFace = null;
        for (Object faceObj : list) {
            Face face = (Face) faceObj;
            if (mostProminentFace == null || face.getBoundingBox().width() > mostProminentFace.getBoundingBox().width()) {
                mostProminentFace = face;
            }
        }

        // IV: Head pose and smile detection
        if (mostProminentFace.getHeadEulerAngleX() > -10.0F && mostProminentFace.getHeadEulerAngleX() < 20.0F &&
                mostProminentFace.getHeadEulerAngleY() >= -12.5 && mostProminentFace.getHeadEulerAngleY() <= 12.5 &&
                mostProminentFace.getHeadEulerAngleZ() >= -7.5 && mostProminentFace.getHeadEulerAngleZ() <= 7.5) {

            isNormalPose = true;
            headPose = HeadPose.NORMAL;

            // Besides a smile above 0.3, both eye-open probabilities must be below 0.4, so eyes
            // have to be mostly closed for the switch to happen.
            if (!requireSmile && mostProminentFace.getSmilingProbability() > smileThreshold &&
                    mostProminentFace.getLeftEyeOpenProbability() < blinkThreshold && mostProminentFace.getRightEyeOpenProbability() < blinkThreshold) {
                requireSmile = true;
                stopVideo();
            }

            if (requireSmile) {
                frameCounter++;
            }
        } else {
            // Here X at or below -10 is reported as DOWNWARD and X at or above 20 as UPWARD.
            if (mostProminentFace.getHeadEulerAngleX() <= -10.0F) {
                headPose = HeadPose.DOWNWARD;
            } else if (mostProminentFace.getHeadEulerAngleX() >= 20.0F) {
                headPose = HeadPose.UPWARD;
            } else if (mostProminentFace.getHeadEulerAngleY() < -12.5) {
                headPose = HeadPose.LEFT;
            } else if (mostProminentFace.getHeadEulerAngleY() > 12.5) {
                headPose = HeadPose.RIGHT;
            }

            // Any non-frontal pose zeroes the count, so the recording in progress will be
            // rejected.
            frameCounter = 0;
            isNormalPose = false;
        }

        // V: Log pose and scale bounding box
        Log.d(logTag, "Euler X : " + mostProminentFace.getHeadEulerAngleX());
        Log.d(logTag, "Euler Y : " + mostProminentFace.getHeadEulerAngleY());
        Log.d(logTag, "Euler Z : " + mostProminentFace.getHeadEulerAngleZ());
        Log.d(logTag, "Frame counter : " + frameCounter);

        float centerX = mapX(mostProminentFace.getBoundingBox().centerX());
        float centerY = mapY(mostProminentFace.getBoundingBox().centerY());
        float halfWidth = scaleWidth(mostProminentFace.getBoundingBox().width() / 2.0F);
        float halfHeight = scaleHeight(mostProminentFace.getBoundingBox().height() / 2.0F);

        Rect scaledFaceRect = new Rect(
                (int) (centerX - halfWidth),
                (int) (centerY - halfHeight),
                (int) (centerX + halfWidth),
                (int) (centerY + halfHeight)
        );

        // VI: Check if face in bounding boxes
        boolean isBigBoxInside = isInside(scaledFaceRect, bigBox);
        boolean isSmallBoxInside = isInside(smallBox, scaledFaceRect);
        int comparingSmallBox = compareSize(scaledFaceRect, bigBox);
        int comparingBigBox = compareSize(scaledFaceRect, smallBox);

        if (isBigBoxInside && isSmallBoxInside) {
            result = FacePosition.IN_POSITION;
        } else {
            if (!isBigBoxInside && !isSmallBoxInside) {
                result = FacePosition.NOT_IN_POSITION;
            } else if (comparingSmallBox == 0 && comparingBigBox == 2) {
                if (!isBigBoxInside) {
                    getNearestEdge(scaledFaceRect, bigBox);
                } else {
                    getNearestEdge(smallBox, scaledFaceRect);
                }
                result = FacePosition.NOT_IN_CENTER;
            } else if (comparingSmallBox == 2 || comparingSmallBox == 1) {
                result = FacePosition.TOO_LARGE;
            } else if (comparingBigBox == 0 || comparingBigBox == 1) {
                result = FacePosition.TOO_SMALL;
            }

            // Every result other than IN_POSITION zeroes the count, so the frames counted must be
            // in position and frontal in a row.
            frameCounter = 0;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.logTag, "onCreate");
        setContentView(LayoutRes.activityFaceLiveness);
        placeholderView = findViewById(IdRes.placeholderView);

        // recordFrameLimit is raised to 30 here, before initViews installs the frame handlers that
        // compare against it.
        isCreated = true;
        mlKitMode = 1;
        recordFrameLimit = 30;
        Intent intent = getIntent();
        // Facing and encryption come from the launching intent; without the encryption extra
        // results are plain JSON.
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        encryptionEnabled = intent.getBooleanExtra("IF_ENCRYPTION", false);
        Log.d(logTag, "Maximum number of Frame : " + recordFrameLimit);

        // Views and paints are built only when both permissions are already held; otherwise the
        // request code 10 result continues in onRequestPermissionsResult.
        if (KycApi.hasPermissions(appContext, requiredPermissions)) {
            initViews();
            initPaints();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both guards cover the case where permissions were never granted and initViews did not
        // run.
        if (cameraView != null) {
            cameraView.destroy();
        }
        if (mlKitDetector != null) {
            mlKitDetector.close();
        }
    }

    @Override
    public void onPause() {
        // cameraView is null if initViews has not run yet.
        super.onPause();
        if (cameraView != null) {
            cameraView.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Must match the request code passed in onCreate; other codes are left to the superclass.
        if (requestCode == 10) {
            try {
                if (KycApi.hasPermissions(appContext, requiredPermissions)) {
                    // Only the views are built here; initPaints runs on the onCreate path.
                    initViews();
                } else {
                    showError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showError("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the camera closed in onPause once views exist.
        if (cameraView != null) {
            cameraView.open();
        }
    }

    /**
     * Direction reported by the analyzers when the pose is outside the frontal range, used to
     * choose the hint text.
     */
    public enum HeadPose {
        NORMAL,
        UPWARD,
        DOWNWARD,
        LEFT,
        RIGHT
    }

    /**
     * Outcome of an analyzer call; the frame handlers start or keep recording only on IN_POSITION
     * and show a hint for the others.
     */
    public enum FacePosition {
        NONE,
        IN_POSITION,
        NOT_IN_POSITION,
        TOO_LARGE,
        TOO_SMALL,
        NOT_IN_CENTER,
        IN_POSITION_LEFT,
        IN_POSITION_RIGHT,
        IN_POSITION_UP,
        IN_POSITION_DOWN
    }
}
