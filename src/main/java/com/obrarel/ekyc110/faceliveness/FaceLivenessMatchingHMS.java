/*
 * Runs a face capture flow for identity checks. Each camera preview frame is analysed by the face
 * analyzer and classified by detectFacePosition against two guide boxes and head-angle limits.
 * processFrame drives a state machine over shared fields (frameBusy, recordingStarted,
 * videoStarted, captureComplete, videoTaken and frameCounter). A well-placed, aligned face starts
 * a three-second timer and a video snapshot, and frames are collected until maxFrameCount or the
 * timer ends capture. RecordingListener.onVideoTaken then either restarts detection or calls
 * onRecordFinished, which uploads three middle frames or converts the collected frames to a video
 * and uploads that. The server reply is returned through sendResult, and errors or a misplaced
 * face reset the flags so detection starts over.
 */
package com.obrarel.ekyc110.faceliveness;

import core.DrawableRes;
import core.IdRes;
import core.LayoutRes;
import core.StringRes;

import com.huawei.hmf.tasks.Tasks;

import kyc.BitmapProcessor;
import kyc.ConversionCallback;
import kyc.KycApi;
import kyc.VideoConverter;

import capture.FrameBitmap;

import base.BaseActivity;

import com.otaliastudios.cameraview.controls.Mode;

import app.upload.OcrCallback;

import androidx.core.app.ActivityCompat;

import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;

import com.huawei.hms.mlsdk.MLAnalyzerFactory;

import com.huawei.hms.mlsdk.common.MLFrame;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.VideoResult;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns the camera, the face analyzer and all capture state. Frame analysis runs on
 * the camera's frame thread, so every view change goes through runOnUiThread.
 */
public class FaceLivenessMatchingHMS extends BaseActivity {

    /**
     * When true, detectFacePosition logs view and box geometry and shows the guide boxes and face
     * box, drawn on a bitmap, in debugImageView.
     */
    public boolean debugMode = false;
    /**
     * Chooses the capture path: true stores plain bitmaps in frameBitmaps and uploads three of
     * them, false stores FrameBitmap entries in frameResults for video conversion.
     */
    public boolean middleFrameMode = false;

    public CameraView cameraView;

    public CountDownTimer recordTimer;

    public RelativeLayout overlayLayout; // overlay shown while a video is being recorded
    public TextView statusText;

    public TextView infoText; // UNUSED
    public Button actionButton;
    public ImageView guideImageView; // status icon of the face check
    public ImageView debugImageView; // shows the debug drawing of the boxes

    public float scaleXFactor = 1.0f; // calculation result of viewShortSide/frameHeight
    public float scaleYFactor = 1.0f; // calculation result of viewLongSide/frameWidth

    /**
     * Checked in onCreate; if either permission is missing the request is made with code 10 and
     * the camera, views, timer and paints are not set up there.
     */
    public final String[] requiredPermissions =
            new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };

    public final Paint redPaint = new Paint();
    public final Paint bluePaint = new Paint();
    public final Paint greenPaint = new Paint();
    public final Paint yellowPaint = new Paint(); // set up but never drawn

    public int viewLongSide = 0; // bigger value between camera view height and width
    public int viewShortSide = 0; // smaller value between camera view height and width
    public int frameHeight = 0; // actual camera frame height
    public int frameWidth = 0; // actual camera frame width

    /**
     * Read from the intent extra ACTIVATE_ACTIVE_LIVENESS and used in onCreate to set the starting
     * value of blinkAndSmile.
     */
    public boolean activateActiveLiveness;

    public String cameraFacing = "FRONT";

    public boolean exportFace;

    /**
     * Number of counted frames at which processFrame ends capture without waiting for the timer,
     * for example on the 60th counted frame.
     */
    public int maxFrameCount = 60;
    /**
     * Counts in-position, aligned frames while blinkAndSmile is true. It is set back to 0 on any
     * misalignment or misplacement, on reset and when a video is accepted.
     */
    public int frameCounter = 0;

    /**
     * Set while one frame is being analysed so that processFrame skips frames arriving in the
     * meantime; cleared at the end of processFrame and in resetDetection.
     */
    public boolean frameBusy = false;
    public boolean unusedFlag = false;
    /**
     * Makes takeVideo start at most one snapshot per attempt; cleared when maxFrameCount is
     * reached and by resetDetection.
     */
    public boolean videoStarted = false;
    /**
     * Set once onVideoTaken accepts a finished video; while true processFrame analyses nothing and
     * onRecordFinished proceeds.
     */
    public boolean videoTaken = false;

    /**
     * End time of the previous analysed frame, used only to log how many milliseconds passed
     * between analyses.
     */
    public long lastFrameTimeNanos = System.nanoTime();

    public final int frameStepCount = 3; // UNUSED - static value only
    public int frameLimit = 3; // UNUSED - static value only
    public final int frameStepDefault = 3; // UNUSED - static value only
    public int frameRateDefault = 3; // UNUSED - static value only

    /**
     * Built in initFaceDetector, which initCamera calls; processFrame waits on its result for
     * every analysed frame.
     */
    public MLFaceAnalyzer faceDetector;
    /**
     * Written by detectFacePosition and read by processFrame right after that call returns, so
     * both must stay on the same thread.
     */
    public boolean faceAligned;
    /**
     * Set to NORMAL when aligned and to a direction when an X or Y angle is out of range. When
     * only the Z angle fails, it keeps its previous value.
     */
    public com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS.HeadDirection faceDirection = HeadDirection.NORMAL;

    public BitmapProcessor bitmapConverter = new BitmapProcessor();

    /**
     * Starts as the negation of activateActiveLiveness. While false, frames are stored but not
     * counted. It becomes true the first time an aligned face smiles above smileThreshold.
     */
    public boolean blinkAndSmile = false;

    public List<Bitmap> frameBitmaps = new ArrayList<>();

    /**
     * Set by the timer when frames were counted, or when maxFrameCount is reached; onVideoTaken
     * uploads when it is true and restarts detection when it is false.
     */
    public boolean captureComplete = false;
    /**
     * Ensures recordTimer is started once per attempt; cleared by resetCapture and by the timer
     * finishing with no counted frames.
     */
    public boolean recordingStarted = false;
    public VideoResult recordedVideo;

    public List<Bitmap> middleFrames = new ArrayList<>();

    /**
     * Only when true does convertRecordedVideo run the conversion, whose callback is the one that
     * calls uploadVideoFile.
     */
    public boolean convertVideo = true;
    /**
     * Set by VideoConvertCallback; when true together with convertVideo, uploadVideoFile sends
     * video_converted.mp4 instead of the recorded file.
     */
    public boolean conversionSuccess = false;

    /**
     * Frames and their rotation handed to videoConverter; cleared by resetDetection.
     */
    public List<FrameBitmap> frameResults = new ArrayList<>();
    public VideoConverter videoConverter = new VideoConverter();

    /**
     * Raw response string from the upload; sendResult inserts it unquoted into the result JSON.
     */
    public String matchingResult;
    public String livenessResult;

    /**
     * Reads the launch extras, then sets up the camera and views only if both permissions are
     * already held.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_face_liveness);
        rootView = this.findViewById(IdRes.root_view);

        // showError does not end the method here, so setup continues even without a session.
        if (!KycApi.client.hasSession()) {
            showError("Invalid session");
        }

        Intent intent = getIntent();
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activateActiveLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // With active liveness on, frames are not counted until a smile is seen; with it off,
        // counting starts with the first aligned in-position frame.
        blinkAndSmile = !activateActiveLiveness;

        // initCamera runs before bindViews, initRecordTimer and initPaints, so the frame processor
        // is registered before those fields are assigned.
        if (KycApi.hasPermissions(context, requiredPermissions)) {
            initCamera();
            bindViews();
            initRecordTimer();
            initPaints();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cameraView is null when permissions were missing in onCreate, hence the null checks in
        // each lifecycle method.
        if (cameraView != null) {
            cameraView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.close();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraView != null) {
            cameraView.open();
        }
    }

    /**
     * Receives CameraView events: it shows the overlay when recording starts, accepts or discards
     * the finished video, and resets everything on camera errors.
     */
    public class RecordingListener extends CameraListener {
        @Override
        public void onCameraOpened(CameraOptions result) {
        }

        @Override
        public void onVideoRecordingStart() {
            super.onVideoRecordingStart();
            Log.d(logTag, "CameraView - onVideoRecordingStart");
            // Visibility is read off the UI thread, and the change itself is posted to the UI
            // thread.
            if (overlayLayout.getVisibility() != View.VISIBLE) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showOverlayView();
                    }
                });
            }
        }

        @Override
        public void onVideoTaken(VideoResult video) {
            super.onVideoTaken(video);
            Log.d(logTag, "CameraView - onVideoTaken");
            // captureComplete tells a video that ended because enough frames were collected apart
            // from one stopped because the face was lost, misaligned or an error occurred.
            if (captureComplete) {
                // Upload process
                Log.d(logTag, "CameraView - Success");

                // Removing the frame processors stops any further processFrame calls once a video
                // is accepted.
                cameraView.clearFrameProcessors();

                recordedVideo = video;
                frameCounter = 0;
                videoTaken = true;

                com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS.this.onRecordFinished(video);
            } else {
                // Restart the process
                Log.d(logTag, "CameraView - Restart");
                // A video stopped before capture was complete is discarded and detection starts
                // again.
                resetDetection();
            }
        }

        @Override
        public void onCameraError(CameraException exception) {
            Log.d(logTag, "CameraView - onCameraError");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideOverlayView();
                }
            });
            // The timer is cancelled and the frame list cleared before stopping the video, then
            // the flags are cleared so the next frame is analysed afresh.
            resetCapture();
            stopVideo();
            resetDetection();
        }

        private void showOverlayView() {
            overlayLayout.setVisibility(View.VISIBLE);
        }

        private void hideOverlayView() {
            overlayLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets up the camera facing from the intent value, registers processFrame as the frame
     * processor and RecordingListener for events, then builds the face analyzer.
     */
    public void initCamera() {
        cameraView = findViewById(IdRes.camera_view);
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(toFacing(cameraFacing));
        cameraView.setMode(Mode.PICTURE);

        cameraView.addFrameProcessor(createFrameListener());

        cameraView.addCameraListener(new com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS.RecordingListener());

        initFaceDetector();
    }

    // bind views to variables
    public void bindViews() {
        statusText = findViewById(IdRes.status_text);
        infoText = findViewById(IdRes.info_text);
        actionButton = findViewById(IdRes.action_button);
        overlayLayout = findViewById(IdRes.overlay_layout);
        guideImageView = findViewById(IdRes.guide_image);
        debugImageView = findViewById(IdRes.debug_image);
        // hide the action button
        statusText.setText(StringRes.positionFaceHint);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Builds the face analyzer from a settings object and stores it in faceDetector;
     * detectFacePosition reads rotation angles and the smiling probability from its results.
     */
    private void initFaceDetector() {
        MLFaceAnalyzerSetting options = new MLFaceAnalyzerSetting.Factory()
                .setKeyPointType(1)
                .setFeatureType(1)
                .setFeatureType(132)
                .setShapeType(2)
                .setTracingAllowed(true, 1)
                .setPerformanceType(2)
                .setPoseDisabled(true)
                .create();
        faceDetector = MLAnalyzerFactory.getInstance().getFaceAnalyzer(options);
    }

    public final Float blinkThreshold = 0.4f;
    /**
     * The smiling probability must be strictly greater than this for detectFacePosition to set
     * blinkAndSmile.
     */
    public final Float smileThreshold = 0.3f;

    /**
     * detectFacePosition returns NONE only when no face is found, and otherwise one of
     * IN_POSITION, NOT_IN_POSITION, NOT_IN_CENTER, TOO_LARGE or TOO_SMALL.
     */
    public enum PositionStatus {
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

    /**
     * Chosen from the face rotation angles in detectFacePosition; processFrame maps each value
     * other than NORMAL to a matching head hint.
     */
    public enum HeadDirection {
        NORMAL,
        UPWARD,
        DOWNWARD,
        LEFT,
        RIGHT,
    }

    public final void showDebugBitmap(Bitmap bitmap) {
        debugImageView.setImageBitmap(bitmap);
    }

    /**
     * Edges are inclusive, so a rectangle equal to largeRect counts as inside; for example
     * (270,945,810,1350) is inside (50,270,1030,2025).
     */
    private boolean isRectInside(Rect smallRect, Rect largeRect) {
        return largeRect.top <= smallRect.top &&largeRect.left <= smallRect.left && largeRect.right >= smallRect.right && largeRect.bottom >= smallRect.bottom;
    }

    // returns 0 if frameRect is larger in neither side, 1 if larger in one side, 2 if larger in both
    private int compareRectSize(Rect frameRect, Rect compareRect) {
        // Comparisons are strict, so a side of equal length does not count as larger.
        boolean isWidthBigger = frameRect.right - frameRect.left > compareRect.right - compareRect.left;
        boolean isHeightBigger = frameRect.bottom - frameRect.top > compareRect.bottom - compareRect.top;
        return (isHeightBigger || isWidthBigger) ? (isHeightBigger && isWidthBigger) ? 2 : 1 : 0;
    }

    public float scaleX(float horizontal) {
        // The factor is recomputed on every call from the current view and frame sizes; for a 1080
        // px short view side and a 480 px frame height it is 2.25, so 100 becomes 225.
        scaleXFactor = ((float) viewShortSide / frameHeight);
        return horizontal * scaleXFactor;
    }

    public float scaleY(float vertical) {
        // For a 2160 px long view side and a 640 px frame width the factor is 3.375, so 100
        // becomes 337.5.
        scaleYFactor = ((float) viewLongSide / frameWidth);
        return vertical * scaleYFactor;
    }

    // maps a frame x coordinate to the view, mirrored horizontally
    public  float mirrorX(float x) {
        // Continuing the scaleX example, x = 100 maps to 1080 - 225 = 855.
        return viewShortSide - scaleX(x);
    }

    // maps a frame y coordinate to the view
    public float mapY(float y) {
        return scaleY(y);
    }

    /**
     * Stroke-only paints for the debug drawing: green marks an in-position face, blue any other
     * face, red the two guide boxes.
     */
    public void initPaints() {
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2f);

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2f);

        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2f);

        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4f);
    }

    public void initRecordTimer() {
        // Runs for 3000 ms in 1000 ms ticks. It is started on the first aligned in-position frame
        // and cancelled by resetCapture or when maxFrameCount is reached.
        recordTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.d(logTag, "CountDownTimer - onFinish");
                // With nothing counted, recordingStarted is cleared so the next aligned
                // in-position frame starts the timer again.
                if (frameCounter == 0) {
                    recordingStarted = false;
                } else if (frameCounter > 0){
                    // Any counted frame marks capture complete before stopping, so the resulting
                    // onVideoTaken uploads rather than restarts.
                    captureComplete = true;
                    stopVideo();
                }

                // Stops again and cancels the timer when more than maxFrameCount frames were
                // counted and a video was already accepted.
                if (frameCounter > maxFrameCount && videoTaken) {
                    Log.d(logTag, "Force Video Submission");

                    stopVideo();
                    recordTimer.cancel();
                }
            }
        };
    }

    /**
     * Called from onRecordFinished in middle-frame mode; takes three consecutive bitmaps around
     * the middle of frameBitmaps, which processFrame filled.
     */
    public void collectMiddleFrames() {
        // size / 2 is integer division, done before the ceil. With 10 frames middleIndex is 4 and
        // indices 4, 5 and 6 are added. With fewer than 3 frames an index falls outside the list
        // and the catch shows an error; frames already added stay in middleFrames.
        int middleIndex = (int) Math.ceil((frameBitmaps.size() / 2)) - 1;

        try {
            for (int i = 0; i < 3; i++) {
                middleFrames.add(frameBitmaps.get(middleIndex));
                middleIndex++;
            }
        } catch (Exception e) {
            showError("Error on retrieving the middle three second image");
        }

    }

    public void stopVideo() {
        // Many paths call this, so it only asks CameraView to stop when a video is actually being
        // taken; a stop leads to onVideoTaken.
        if (cameraView.isTakingVideo()){
            Log.d(logTag, "stopVideo");
            cameraView.stopVideo();
        }
    }

    public void takeVideo() {
        // Guarded by videoStarted, so repeated in-position frames start at most one snapshot per
        // attempt; every attempt writes to the same video.mp4 in the app's external files
        // directory.
        if (!videoStarted) {
            Log.d(logTag, "takeVideo");
            videoStarted = true;
            if (!cameraView.isTakingVideo()) {
                cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"));
            }
        }
    }

    /**
     * Called from onVideoTaken right after videoTaken is set, so the check passes on that path.
     */
    private void onRecordFinished(VideoResult video) {
        if (videoTaken) {
            Log.d(logTag, "onFinishRecord");
            runOnUiThread(this::showRecordingFinished);
            if (middleFrameMode) {
                collectMiddleFrames();

                // Uploaded only when all three frames were collected; otherwise the error is shown.
                if (middleFrames.size() == 3) {
                    uploadMiddleFrames(video);
                }
            } else {
                // Conversion runs on a separate thread, so onVideoTaken returns without waiting
                // for it.
                new Thread(() -> convertRecordedVideo(video)).start();
            }
        }
    }


    /**
    Picks the widest detected face, checks its head angles and whether it sits between the big and the small guide box.
    In debug mode the boxes and the face are drawn onto a bitmap shown in debugImageView.
    @param faces is a List<Face> returned by the face detector
    @returns NONE when no face was detected, otherwise the PositionStatus of the face
    */
    public final PositionStatus detectFacePosition(List<MLFace> faces) {
        PositionStatus poi = PositionStatus.NONE;
        if (faces.size() > 0) {
            // The larger view side is always treated as height and the smaller as width, whatever
            // the orientation.
            int cameraViewHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
            int cameraViewWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());
            float ratio = (float) cameraViewHeight / cameraViewWidth;
            if (debugMode) {
                Log.e("frameAnalyze", "CAMERA VIEW HEIGHT: " + cameraViewHeight);
                Log.e("frameAnalyze", "CAMERA VIEW WIDTH: " + cameraViewWidth);
                Log.e("frameAnalyze", "CAMERA VIEW RATIO: " + ratio);
            }
            viewLongSide = cameraViewHeight;
            viewShortSide = cameraViewWidth;
            // A view of 1080x2160 has ratio 2.0, giving 7 and 10, so the small box spans 945 to
            // 1350 px vertically; a 1080x1920 view (ratio about 1.78) gives 6 and 11.
            int topBoxRatio = (ratio < 2.0f) ? 6 : 7;
            int bottomBoxRatio = (ratio < 2.0f) ? 11 : 10;
            // these two values determine where your small box should start and end height-wise
            if (debugMode) {
                Log.e("frameAnalyze", "Top ratio " + topBoxRatio);
                Log.e("frameAnalyze", "Bottom ratio " + bottomBoxRatio);
            }

            // For a 1080x2160 view the big box is (50, 270, 1030, 2025) and the small box with
            // ratios 7 and 10 is (270, 945, 810, 1350).
            Rect bigBox = new Rect(50, cameraViewHeight * 2 / 16, cameraViewWidth - 50, cameraViewHeight * 15 / 16);
            Rect smallBox = new Rect(cameraViewWidth * 4 / 16, topBoxRatio * cameraViewHeight / 16, cameraViewWidth * 12 / 16, bottomBoxRatio * cameraViewHeight / 16);

            // The bitmap and canvas are allocated on every call with a face, though they are drawn
            // on only in debug mode.
            Bitmap bitmap = Bitmap.createBitmap(cameraViewWidth, cameraViewHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            MLFace bbox = null;
            // Keeps the face with the widest border; on equal widths the earlier face stays
            // chosen.
            for (MLFace face : faces) {
                if (bbox == null) {
                    bbox = face;
                }
                if (face.getBorder().width() > bbox.getBorder().width()) {
                    bbox = face;
                }
            }

            // Aligned means X strictly between -10 and 20 degrees, Y within -12.5 to 12.5 and Z
            // within -7.5 to 7.5, with those limits included.
            boolean isFaceAlignNormal = bbox.getRotationAngleX() > -10f && bbox.getRotationAngleX() < 20f && (bbox.getRotationAngleY() >= -12.5 && bbox.getRotationAngleY() <= 12.5) && (bbox.getRotationAngleZ() >= -7.5 && bbox.getRotationAngleZ() <= 7.5);
            if (isFaceAlignNormal) {
                faceAligned = true;
                faceDirection = HeadDirection.NORMAL;
                // The smile check runs only while blinkAndSmile is false, so it fires once;
                // stopping the video then ends that snapshot.
                if (!blinkAndSmile && bbox.getEmotions().getSmilingProbability() > smileThreshold) {
                    blinkAndSmile = true;
                    stopVideo();
                }
            } else {
                // X is checked before Y, so a face both tilted up and turned is reported as
                // UPWARD.
                if (bbox.getRotationAngleX() <= -10f) {
                    faceDirection = HeadDirection.UPWARD;
                } else if (bbox.getRotationAngleX() >= 20f) {
                    faceDirection = HeadDirection.DOWNWARD;
                } else if (bbox.getRotationAngleY() < -12.5) {
                    faceDirection = HeadDirection.LEFT;
                } else if (bbox.getRotationAngleY() > 12.5) {
                    faceDirection = HeadDirection.RIGHT;
                }
                // Misalignment restarts the count, so counted frames must come from one unbroken
                // aligned run.
                frameCounter = 0;
                faceAligned = false;
            }
            Log.d(logTag, "Euler X : " + String.valueOf(bbox.getRotationAngleX()));

            Log.d(logTag, "Euler Y : " + String.valueOf(bbox.getRotationAngleY()));

            Log.d(logTag, "Euler Z : " + String.valueOf(bbox.getRotationAngleZ()));

            Log.d(logTag, "Frame counter : " + String.valueOf(frameCounter));

            // map the face bounding box from frame coordinates to view coordinates
            float x = mirrorX(bbox.getBorder().centerX());
            float y = mapY(bbox.getBorder().centerY());
            float left = scaleX(bbox.getBorder().width() / 2.0f);
            float right = scaleX(bbox.getBorder().width() / 2.0f);
            float top = scaleY(bbox.getBorder().height() / 2.0f);
            float bottom = scaleY(bbox.getBorder().height() / 2.0f);
            Rect faceBoundingBoxRect = new Rect((int) (x - left), (int) (y - top), (int) (x + right), (int) (y + bottom));

            // check if the face detected inside safe area (inside the bigbox and outside the smallbox respectively)
            boolean isMainBoxContainFace = isRectInside(faceBoundingBoxRect, bigBox);
            boolean isInsideSmallBox = isRectInside(smallBox, faceBoundingBoxRect);

            // indicates if the face ever exceed the big box or not
            int bigBoxSizeIndicator = compareRectSize(faceBoundingBoxRect, bigBox);
            int smallBoxSizeIndicator = compareRectSize(faceBoundingBoxRect, smallBox);

            if (debugMode) {
                Log.e(logTag, "----DEBUGGING LOG START----");
                Log.e(logTag, "BIG BOX's RECT: " + bigBox.top + " " + bigBox.bottom + " " + bigBox.left + " " + bigBox.right);
                Log.e(logTag, "FACE's RECT: " + faceBoundingBoxRect.top + " " + faceBoundingBoxRect.bottom + " " + faceBoundingBoxRect.left + " " + faceBoundingBoxRect.right);
                Log.e(logTag, "SMALL BOX's RECT: " + smallBox.top + " " + smallBox.bottom + " " + smallBox.left + " " + smallBox.right);

                Log.e(logTag, "WITHIN BIG BOX ? " + (isMainBoxContainFace ? "YES" : "NO"));
                Log.e(logTag, "WITHIN SMALL BOX ? " + (isInsideSmallBox ? "YES" : "NO"));
            }

            // In position means the face is within the big box and covers the small box.
            if (isMainBoxContainFace && isInsideSmallBox) {
                poi = PositionStatus.IN_POSITION;
            } else {
                if (!isMainBoxContainFace && !isInsideSmallBox) {
                    poi = PositionStatus.NOT_IN_POSITION;
                } else {
                    if (debugMode) {
                        Log.e(logTag, "BIG BOX INDICATOR : " + bigBoxSizeIndicator);
                        Log.e(logTag, "SMALL BOX INDICATOR : " + smallBoxSizeIndicator);
                    }
                    // bigBoxSizeIndicator == 0 : larger than the big box in neither side
                    // smallBoxSizeIndicator == 2 : larger than the small box in both sides
                    // condition of detected face is not at the center
                    if (bigBoxSizeIndicator == 0 && smallBoxSizeIndicator == 2) {
                        poi = PositionStatus.NOT_IN_CENTER;
                    } else if (bigBoxSizeIndicator == 2 || bigBoxSizeIndicator == 1) {
                        poi = PositionStatus.TOO_LARGE;
                    } else if (smallBoxSizeIndicator == 0 || smallBoxSizeIndicator == 1) {
                        poi = PositionStatus.TOO_SMALL;
                    }
                }
                // Every result other than IN_POSITION resets the count.
                frameCounter = 0;
            }
            if (debugMode) {
                canvas.drawRect(faceBoundingBoxRect, poi == PositionStatus.IN_POSITION ? greenPaint : bluePaint);
                canvas.drawRect(bigBox, redPaint);
                canvas.drawRect(smallBox, redPaint);
                // Drawing happens on the frame thread; only the display of the bitmap is posted to
                // the UI thread.
                activity.runOnUiThread(() -> showDebugBitmap(bitmap));
            }
            if (debugMode) {
                Log.e(logTag, "----DEBUGGING LOG END----");
            }
        }
        return poi;
    }


    /**
     * Called by CameraView for each preview frame; frames arriving while one is being analysed, or
     * after a video is accepted, are skipped.
     */
    public final void processFrame(Frame frame) {
        if (debugMode) {
            Log.e(logTag, "FRAME HEIGHT:" + frame.getSize().getHeight());
            Log.e(logTag, "FRAME WIDTH: " + frame.getSize().getWidth());
        }
        // The frame size is stored before analysis so scaleX and scaleY in detectFacePosition use
        // this frame's dimensions.
        frameWidth = frame.getSize().getWidth();
        frameHeight = frame.getSize().getHeight();


        if (!frameBusy && !videoTaken) {
            frameBusy = true;

            PositionStatus poi;
            Bitmap bitmap = null;
            MLFrame mlFrame = null;

            // Byte-array frames are wrapped as NV21 data; Image frames are passed directly. Both
            // get a rotation index and a bitmap copy for capture.
            if (frame.getDataClass() == byte[].class) {
                byte[] data = (byte[]) frame.getData();
                mlFrame = MLFrame.fromByteBuffer(
                        ByteBuffer.wrap(data),
                        new MLFrame.Property.Creator()
                                .setFormatType(ImageFormat.NV21)
                                .setWidth(frame.getSize().getWidth())
                                .setHeight(frame.getSize().getHeight())
                                .setQuadrant(rotationToIndex(frame.getRotation()))
                                .create()
                );

                bitmap = bitmapConverter.frameToBitmap(frame);
            } else if (frame.getDataClass() == Image.class) {
                Image image = (Image) frame.getData();
                mlFrame = MLFrame.fromMediaImage(image, rotationToIndex(frame.getRotation()));
                bitmap = bitmapConverter.imageToBitmap(image);
            }

            try {
                // Tasks.await blocks this thread until the analyzer returns; any failure from it
                // or from the handling below goes to the catch.
                poi = detectFacePosition((List<MLFace>) Tasks.await(faceDetector.asyncAnalyseFrame(mlFrame)));

                if (!videoTaken) {
                    if (poi == PositionStatus.IN_POSITION) {
                        if (faceAligned) {
                            // The timer starts only on the first qualifying frame of an attempt.
                            if (!recordingStarted) {
                                Log.d(logTag, "CameraView - Start Recording");
                                recordingStarted = true;
                                recordTimer.start();
                            }
                            if (blinkAndSmile) {
                                frameCounter++;
                            }
                            // Once capture is complete, further qualifying frames are neither
                            // stored nor used to start a video.
                            if (!captureComplete) {
                                // The first qualifying frame starts the snapshot and shows the
                                // counting prompt, or the smile prompt when no smile has been seen
                                // yet.
                                if (!videoStarted) {
                                    takeVideo();
                                    Log.d(logTag, "Frame counter Recording Again");
                                    Log.d(logTag, "isBlinkAndSmile " + String.valueOf(blinkAndSmile) + " with framecounter" + frameCounter);

                                    if (blinkAndSmile) {
                                        runOnUiThread(this::showBlinkAndSmilePrompt);
                                    } else {
                                        runOnUiThread(this::showFacePrompt);
                                    }
                                }
                                // Every qualifying frame is stored whether or not it is counted,
                                // into frameBitmaps or frameResults depending on middleFrameMode.
                                if (bitmap != null) {
                                    if (middleFrameMode) {
                                        frameBitmaps.add(bitmap);
                                    } else {
                                        frameResults.add(new FrameBitmap(bitmap, frame.getRotation()));
                                    }
                                }
                                // Reaching the limit ends capture here rather than through the
                                // timer; captureComplete makes the coming onVideoTaken upload.
                                if (frameCounter >= maxFrameCount) {
                                    recordTimer.cancel();
                                    Log.d(logTag, "CameraView - Stop Recording Video at Frame " + String.valueOf(frameCounter));
                                    runOnUiThread(this::hideOverlay);

                                    Log.d(logTag, "Frame counter Recording Stopped");
                                    videoStarted = false;
                                    captureComplete = true;
                                    stopVideo();
                                }
                            }
                        } else {
                            // NORMAL keeps the generic position hint.
                            String output = getString(StringRes.positionFaceHint);
                            switch (faceDirection) {
                                case NORMAL:
                                    break;
                                case UPWARD:
                                    output = getString(StringRes.headUpHint);
                                    break;
                                case DOWNWARD:
                                    output = getString(StringRes.headDownHint);
                                    break;
                                case LEFT:
                                    output = getString(StringRes.headLeftHint);
                                    break;
                                case RIGHT:
                                    output = getString(StringRes.headRightHint);
                                    break;
                            }
                            String finalOutput = output;
                            runOnUiThread(() -> showFaceMessage(finalOutput));
                            // Stopping with captureComplete still false makes the coming
                            // onVideoTaken discard the video and restart detection.
                            resetCapture();
                            stopVideo();
                        }
                    } else {
                        // A misplaced face restarts counting and drops stored middle-mode bitmaps;
                        // frameResults is cleared only by resetDetection.
                        frameCounter = 0;
                        frameBitmaps.clear();

                        switch (poi) {
                            case NONE:
                                Log.d(logTag, "Face Outside" + "- no face");
                                runOnUiThread(new NoFaceRunnable());
                                break;
                            case NOT_IN_POSITION:
                                Log.d(logTag, "Face Outside" + "- both fail");
                                runOnUiThread(new NotInPositionRunnable());
                                break;
                            case TOO_LARGE:
                                Log.d(logTag, "Face Outside" + "- big box fail");
                                runOnUiThread(new TooLargeRunnable());
                                break;
                            case TOO_SMALL:
                                Log.d(logTag, "Face Outside" + "- small box fail");
                                runOnUiThread(new TooSmallRunnable());
                                break;
                            // NOT_IN_CENTER lands here, so it only logs and leaves the previous
                            // status text.
                            default:
                                Log.d(logTag, "Face Outside"+"- default case " );
                                break;
                        }
                        runOnUiThread(this::showDefaultGuide);
                        stopVideo();
                        resetCapture();
                    }
                }
            } catch (Exception e) {
                // Any exception cancels the attempt, hides the overlay and clears the flags so
                // later frames are analysed again.
                Log.e("ML Frame: ", String.valueOf(e.getMessage()));
                runOnUiThread(this::hideOverlayOnError);
                resetCapture();
                stopVideo();
                resetDetection();
            }

            // Milliseconds between the end of the previous analysed frame and the end of this one.
            Log.d(logTag, "System Time: " + (System.nanoTime() - lastFrameTimeNanos)/1000000);

            lastFrameTimeNanos = System.nanoTime();

            // Cleared last so no other frame is analysed until this one has been fully handled.
            frameBusy = false;
        }
    }

    /**
     * Cancels the timer, drops middle-mode bitmaps and allows the timer to restart; the video
     * flags are left to resetDetection.
     */
    private void resetCapture() {
        recordTimer.cancel();
        frameBitmaps.clear();
        recordingStarted = false;
    }

    /**
     * Shown when recording starts before any smile has been detected.
     */
    private void showFacePrompt() {
        statusText.setText(StringRes.smile_prompt);
        guideImageView.setImageResource(DrawableRes.faceGuideActive);
    }

    public final void showDefaultGuide() {
        overlayLayout.setVisibility(View.INVISIBLE);
        guideImageView.setImageResource(DrawableRes.faceGuideIdle);
    }

    private void hideOverlay() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public final void hideOverlayOnError() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public final void showRecordingFinished() {
        statusText.setText(StringRes.recording_finished);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public final void showFaceMessage(String message) {
        statusText.setText(message);
        overlayLayout.setVisibility(View.INVISIBLE);
        guideImageView.setImageResource(DrawableRes.faceGuideIdle);
    }

    /**
     * Shown when recording starts with frame counting already active.
     */
    private void showBlinkAndSmilePrompt() {
        statusText.setText(StringRes.recordingHint);
        guideImageView.setImageResource(DrawableRes.faceGuideActive);
    }

    public void sendResult() {
        // Both values are inserted without quotes or escaping, so each must already be valid JSON
        // text; a null field appears as null.
        String result = String.format("{\"matchingResult\": %s, \"livenessResult\": %s}",
                matchingResult, livenessResult);
        finishWithResult(result);
    }

    /**
     * Sends the three middle frames with the recorded file. On success matchingResult holds the
     * raw response and livenessResult holds the same JSON with videoPath added.
     */
    private void uploadMiddleFrames(VideoResult video) {
        if (!KycApi.client.hasSession()) {
            showError(getResources().getString(StringRes.session_invalid));
            return;
        }

        showLoading("", getString(StringRes.uploadingMessage));
        OcrCallback callback = new OcrCallback() {
            @Override
            public void onError(Exception e) {
                hideLoading();
                showError(e.getMessage());
            }

            @Override
            public void onSuccess(Object o) {
                hideLoading();
                matchingResult = (String) o;
                livenessResult = KycApi.putJsonField(matchingResult, "videoPath", video.getFile().getAbsolutePath());
                sendResult();
            }
        };

        try {
            // Exceptions thrown while building or starting the request show their message;
            // failures reported later arrive through onError.
            KycApi.client.verifyFrames(middleFrames, video.getFile()).setCallback(callback).execute();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    private void uploadVideoFile(VideoResult video) {
        if (!KycApi.client.hasSession()) {
            showError(getResources().getString(StringRes.session_invalid));
            return;
        }

        showLoading("", getString(StringRes.uploadingMessage));

        // Uses the converted file only when conversion is enabled and succeeded; the same path is
        // rebuilt in onSuccess for the videoPath field.
        File file = video.getFile();
        if (convertVideo && conversionSuccess) {
            Log.d("faceImage", "Use the extracted video");
            file = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
        }

        OcrCallback callback = new OcrCallback() {
            @Override
            public void onError(Exception e) {
                hideLoading();
                showError(e.getMessage());
            }

            @Override
            public void onSuccess(Object o) {
                hideLoading();
                matchingResult = (String) o;
                File file = video.getFile();
                if (convertVideo && conversionSuccess) {
                    Log.d("faceImage", "Use the extracted video");
                    file = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                }

                livenessResult = KycApi.putJsonField(matchingResult, "videoPath", file.getAbsolutePath());
                sendResult();
            }
        };

        try {
            // The third argument tells the server whether the converted file is being sent.
            KycApi.client.verifyVideo(file, exportFace, convertVideo && conversionSuccess, getRequestParams())
                    .setCallback(callback).execute();
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /**
     * Clears the analysis and video flags and the conversion frames so processFrame accepts frames
     * again; captureComplete, recordingStarted and frameBitmaps keep their values.
     */
    public void resetDetection() {
        Log.d(logTag, "reset");
        frameBusy = false;
        videoStarted = false;
        videoTaken = false;
        frameCounter = 0;
        frameResults.clear();
        runOnUiThread(this::showIdleText);
    }

    public final void showIdleText() {
        statusText.setText(StringRes.positionFaceHint);
    }

    /**
     * Posted from processFrame to the UI thread; the no-face and not-in-position cases show the
     * same hint.
     */
    private class NoFaceRunnable implements Runnable {
        @Override
        public void run() {
            statusText.setText(StringRes.positionFaceHint);
        }
    }

    private class NotInPositionRunnable implements Runnable {
        @Override
        public void run() {
            statusText.setText(StringRes.positionFaceHint);
        }
    }

    private class TooLargeRunnable implements Runnable {
        @Override
        public void run() {
            statusText.setText(StringRes.face_too_large);
        }
    }

    private class TooSmallRunnable implements Runnable {
        @Override
        public void run() {
            statusText.setText(StringRes.face_too_small);
        }
    }

    /**
     * Runs on the thread started by onRecordFinished and writes to the same path that
     * uploadVideoFile later reads; the callback carries the start time and the original video.
     */
    public final void convertRecordedVideo(VideoResult video) {
        long before = System.currentTimeMillis();
        if (convertVideo) {
            showLoading("", getString(StringRes.video_conversion_in_progress));
            videoConverter.convert(frameResults, getExternalFilesDir(null).getPath() + "/video_converted.mp4",
                    new VideoConvertCallback(before, video));
        }
    }

    /**
     * Completion handler for videoConverter: it records whether conversion succeeded and always
     * continues with the upload.
     */
    private class VideoConvertCallback implements ConversionCallback {
        private final long startTime;
        private final VideoResult result;

        public VideoConvertCallback(long before, VideoResult result) {
            super();
            this.startTime = before;
            this.result = result;
        }

        @Override
        public void onComplete(String status) {
            // Only the exact status "success" counts; any other status is logged, and the upload
            // then uses the recorded file.
            conversionSuccess = status.equals("success");
            hideLoading();
            if (!status.equals("success")) {
                Log.e("faceImage", status);
            }
            Log.d("faceImage", "Elapsed time: " + (System.currentTimeMillis() - startTime));
            uploadVideoFile(result);
        }
    }

    // maps the frame rotation in degrees to a quarter-turn index
    private int rotationToIndex(int rotation) {
        // For example, 270 degrees gives 3; any angle that is not a multiple of 90 between 0 and
        // 270 falls back to 0.
        switch (rotation) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            default:
                return 0;
        }
    }

    private FrameProcessor createFrameListener() {
        // Forwards every preview frame to processFrame.
        return frame -> processFrame(frame);
    }
}
