/*
 * Runs a face-liveness capture screen: once camera and audio permissions are granted, each preview
 * frame goes through ML Kit face detection, and the largest face is checked for head angles and
 * for how its box fits between two guide rectangles. While the face stays in position, a video
 * snapshot and a three-second timer run, frame bitmaps are collected and stable frames are
 * counted. Recording stops when the timer ends or after maxRecordFrames stable frames. The capture
 * is then uploaded either as three middle frames or, by default, as a video re-encoded from the
 * collected frames, and the server reply goes to finishWithResult as a JSON-shaped string. Flags
 * such as processingFrame, videoStarted, videoFinished and recordingComplete are shared by the
 * frame processor, the camera listener and the timer, and they decide which path each callback
 * takes.
 */
package com.obrarel.ekyc110.faceliveness;

import base.BaseActivity;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;

import capture.FrameBitmap;

import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.controls.Mode;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import com.google.mlkit.vision.common.InputImage;

import kyc.BitmapProcessor;
import kyc.KycApi;
import kyc.VideoConverter;

import resources.R;

import com.google.android.gms.tasks.Tasks;

import app.upload.OcrCallback;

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

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.CameraOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class FaceLivenessMatchingAuto extends BaseActivity {
    public RelativeLayout overlayLayout;
    public TextView instructionText, secondaryTextView;
    public Button actionButton;
    public ImageView faceIconView, debugImageView;

    public CountDownTimer recordTimer;
    public CameraView cameraView;
    public VideoResult videoResult;
    public String livenessResult, matchingResult;
    public FaceDetector faceDetector;
    /**
     * Guards onFrameAvailable so that frames arriving while one is still being analysed are
     * dropped. It is set at the start of analysis and cleared at the end.
     */
    public Boolean processingFrame = false;
    public Boolean videoStarted = false;
    /**
     * videoStarted blocks a second takeVideoSnapshot in the same attempt, and videoFinished, set
     * in onVideoTaken, stops all further frame analysis and restarts.
     */
    public Boolean videoEnded = false;
    public Boolean videoFinished = false;
    // face analyzation variables
    public List frameBitmaps = new ArrayList();
    public List middleFrameBitmaps = new ArrayList();
    /**
     * Number of consecutive frames that selectMiddleFrames copies into middleFrameBitmaps.
     * onFinishRecord uploads only when exactly this many were copied.
     */
    public final int sampleFrameCount = 3;
    public int pendingFrameCount = sampleFrameCount;
    public final int minFaceFrames = 3;
    public int
            maxFaceFrames = sampleFrameCount,
            stableFrameCounter;
    public long lastFrameTime = System.nanoTime();
    public final Paint redPaint = new Paint(), bluePaint = new Paint(), greenPaint = new Paint(), yellowPaint = new Paint();
    public float lastScore = -1.0f;
    /**
     * frameWidth and frameHeight are refreshed on every frame, and viewWidth and viewHeight in
     * analyzeFrame, before the scale helpers use them.
     */
    public int frameHeight = 0, frameWidth = 0, viewWidth = 0, viewHeight = 0;
    public float scaleX = 1, scaleY = 1;
    public boolean recordingStarted;
    public boolean recordingComplete;

    // some parameters that affect behaviour of face liveness
    public final String[] requiredPermissions = {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"};
    public String cameraFacing = "FRONT";
    public int detectorMode = 1;
    /**
     * In analyzeFrame, both eye-open probabilities must be below eyeClosedThreshold while the
     * smiling probability must exceed eyeOpenThreshold.
     */
    public final Float eyeClosedThreshold = 0.4F, eyeOpenThreshold = 0.3F;
    /**
     * Starts as the inverse of the ACTIVATE_ACTIVE_LIVENESS extra. In active mode analyzeFrame
     * switches it on after the smile-with-closed-eyes check, and only then are stable frames
     * counted.
     */
    public boolean passiveLiveness = false;
    public boolean exportFace;
    public boolean activeLiveness;


    // debug mode
    public boolean debugMode = false;

    //conversion variables
    public BitmapProcessor bitmapConverter = new BitmapProcessor();
    public List videoFrames;
    public VideoConverter videoConverter;
    /**
     * With the defaults, convertVideo true and synchronousFrames false, frames are collected into
     * videoFrames and re-encoded before upload rather than sampled from frameBitmaps.
     */
    public boolean stopRequested = false, convertVideo = true, synchronousFrames = false, conversionSuccess = false;

    /**
     * analyzeFrame assigns only NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL and
     * NOT_IN_CENTER.
     */
    public enum FacePosition {NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER, IN_POSITION_LEFT, IN_POSITION_RIGHT, IN_POSITION_UP, IN_POSITION_DOWN}
    public enum HeadDirection {NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT}

    /**
     * Set by analyzeFrame when the head angles fail, and read by onFrameAvailable to pick the
     * head-turn hint.
     */
    public HeadDirection headDirection = HeadDirection.NORMAL;

    public FaceLivenessMatchingAuto() {
        videoFrames = new ArrayList();
        videoConverter = new VideoConverter();
        maxFaceFrames = sampleFrameCount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_liveness_modified);
        rootView = findViewById(R.id.root_view);
        Log.d(logTag, "onCreate");

        if(!KycApi.client.hasSession()){
            showError("Invalid session");
        }

        exportFace = getIntent().getBooleanExtra("EXPORT_FACE",false);
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");

        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // Without the extra, activeLiveness is false, so passive mode is the default and stable
        // frames count from the first in-position frame.
        this.passiveLiveness = !activeLiveness;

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
        if (cameraView != null) cameraView.destroy();
        // Releases the camera and the detector that initCamera created. Both are null-checked
        // because they exist only after permissions were granted.
        if (faceDetector != null) faceDetector.close();
    }

    @Override
    public void onPause() {
        super.onPause();
        // cameraView is assigned only in initCamera, so before permission is granted pause and
        // resume do nothing.
        if (cameraView != null) cameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10 is the request code used in onCreate.
        if (requestCode == 10) {
            try {
                if (KycApi.hasPermissions(
                        context, requiredPermissions)) {
                    initCamera();
                    bindViews();
                    initRecordTimer();
                    initPaints();
                } else {
                    showError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showError("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraView != null) cameraView.open();
    }

    /**
     * Wires the camera to the front or back lens from the intent extra, attaches the per-frame
     * analyser and the recording listener, and then builds the face detector used by every frame.
     */
    public void initCamera() {
        cameraView = findViewById(R.id.camera_view);
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(toFacing(cameraFacing));
        cameraView.setMode(Mode.PICTURE);
        // Frames go to onFrameAvailable, which blocks on Tasks.await, so analysis runs on
        // CameraView's frame-processing thread rather than the UI thread.
        cameraView.addFrameProcessor(createFrameListener());

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions cameraOptions) {

            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                Log.d(logTag, "CameraView - onVideoRecordingStart");
                runOnUiThread(this::showOverlayView);
            }

            @Override
            public void onCameraError(CameraException exception) {
                Log.d(logTag, "CameraView - onCameraError");
                runOnUiThread(this::hideOverlayView);
                // A camera error drops the current attempt completely: the timer and synchronous
                // frames are cleared, any running video is stopped, and the flags and collected
                // video frames are reset.
                resetCapture();
                FaceLivenessMatchingAuto.this.stopVideoRecording();
                resetState();
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                Log.d(logTag, "CameraView - onVideoTaken");
                super.onVideoTaken(result);
                // recordingComplete is set only by the timer's onFinish or by the stable-frame
                // limit in onFrameAvailable. Any other stop, such as a lost face or the
                // active-liveness switch, lands in the restart branch.
                if (recordingComplete) {
                    Log.d(logTag, "CameraView - Success");
                    // Removing the frame processors stops analysis, so nothing touches the
                    // collected frames while they are uploaded.
                    cameraView.clearFrameProcessors();
                    stableFrameCounter = 0;
                    videoResult = result;
                    videoFinished = true;
                    onFinishRecord(result);
                } else {
                    Log.d(logTag, "CameraView - Restart");
                    // resetState clears videoStarted, so the next in-position frame starts a new
                    // recording.
                    resetState();
                }
            }

            public final void hideOverlayView() {
                overlayLayout.setVisibility(View.INVISIBLE);
            }

            public final void showOverlayView() {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        });

        initFaceDetector();
    }


    /**
     * The detector is created once and reused for every frame, and onDestroy closes it.
     */
    private void initFaceDetector() {
        FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                .setPerformanceMode(detectorMode)
                .setClassificationMode(2)
                .build();
        faceDetector = FaceDetection.getClient(options);
    }

    /**
     * These stroke-only paints are used just by the debug drawing in analyzeFrame: green or blue
     * for the face box and red for the two guide rectangles.
     */
    public void initPaints() {
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2.0f);

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2.0f);

        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2.0f);

        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4.0f);
    }

    /**
     * Counts down 3000 ms with 1000 ms ticks that do nothing. Only onFinish acts.
     */
    public void initRecordTimer() {
        final long recordLength = 3000L;
        recordTimer = new CountDownTimer(recordLength, 1000L) {

            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                Log.d(logTag, "CountDownTimer - onFinish");
                // stopRequested is set when the stable-frame limit already stopped recording,
                // which makes this callback a no-op.
                if (!stopRequested) {
                    int counter = stableFrameCounter;
                    // In active mode, before the smile gesture, the counter is still 0, so the
                    // attempt only clears recordingStarted, and the next in-position frame starts
                    // the timer again.
                    if (counter == 0) {
                        // reset to beginning
                        recordingStarted = false;
                    } else if (counter > 0) {
                        // stop recording
                        recordingComplete = true;
                        FaceLivenessMatchingAuto.this.stopVideoRecording();
                    }
                }
            }
        };
    }

    public void bindViews() {
        instructionText = findViewById(R.id.textView_instruction);
        secondaryTextView = findViewById(R.id.secondaryTextView);
        actionButton = findViewById(R.id.button_confirm);
        overlayLayout = findViewById(R.id.overlay_layout);
        faceIconView = findViewById(R.id.imageView_face);
        debugImageView = findViewById(R.id.debugImageView);
        instructionText.setText(R.string.face_liveness_centre_face);
        // The confirm button stays hidden because the capture starts and stops automatically.
        actionButton.setVisibility(View.GONE);
    }

    /**
     * Cancels the timer and clears frameBitmaps and recordingStarted. videoFrames and videoStarted
     * are left alone and are cleared by resetState when the stopped video reaches onVideoTaken.
     */
    public final void resetCapture() {
        recordTimer.cancel();
        frameBitmaps.clear();
        recordingStarted = false;
    }

    /**
     * Runs from onVideoTaken after a completed capture. The synchronous path uploads three middle
     * frames at once, and the default path starts encodeVideoFrames on a new thread.
     */
    private void onFinishRecord(VideoResult result) {
        if (videoFinished) {
            Log.d(logTag, "onFinishRecord");
            runOnUiThread(this::showDetectedMessage);
            if (synchronousFrames) {
                selectMiddleFrames();
                // Sent only when all the frames were selected; otherwise the error is shown.
                if (middleFrameBitmaps.size() == sampleFrameCount) {
                    processFrameBitmaps(result);
                }
            } else {
                Runnable uploadRunnable = () -> encodeVideoFrames(result);
                new Thread(uploadRunnable).start();
            }
        }
    }

// Region - Camera Video Taker

    public void stopVideoRecording() {
        // Does nothing unless a video is running, so every reset path can call it whether or not
        // recording started.
        if (cameraView.isTakingVideo()) {
            Log.e(logTag, "stopVideo");
            cameraView.stopVideo();
        }
    }

    public void startVideoRecording() {
        // videoStarted is set before the snapshot starts so that the next frame does not start it
        // again. After videoFinished, no new recording can begin.
        if (!videoStarted && !videoFinished) {
            Log.d(logTag, "takeVideo");
            videoStarted = true;
            if (!cameraView.isTakingVideo()) {
                // Each attempt writes video.mp4 into the app's external files directory.
                cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"));
            }
        }
    }
// End Region - Camera Video Taker


    // Region - Face Detection & Analysis
    public float scaleWidth(float size) {
        scaleX = viewWidth / (float) frameHeight;
        return size * scaleX;
    }

    public float scaleHeight(float size) {
        scaleY = viewHeight / (float) frameWidth;
        return size * scaleY;
    }

    /**
     * Flips x across the view width. With the numbers above, x 100 becomes 1080 − 225 = 855.
     */
    public float mirrorScaleX(float x) {
        return viewWidth - scaleWidth(x);
    }

    /**
     * Vertical coordinates are scaled only, never mirrored. For example, viewHeight 1920 over
     * frameWidth 640 gives scaleY 3.
     */
    public float scaleVerticalCoord(float y) {
        return scaleHeight(y);
    }

    // true when innerSquare lies completely within outerSquare
    private boolean containsRect(Rect innerSquare, Rect outerSquare) {
        return outerSquare.top <= innerSquare.top &&
                outerSquare.left <= innerSquare.left &&
                outerSquare.right >= innerSquare.right &&
                outerSquare.bottom >= innerSquare.bottom;
    }

    /**
     * Returns 2 when faceRect is taller and wider than boxRect, 1 when only one side is larger,
     * and 0 when neither is. For example, a 300×400 face against a 320×380 box gives 1.
     */
    private int compareRectSize(Rect faceRect, Rect boxRect) {
        boolean heightLarger = (faceRect.bottom - faceRect.top) > (boxRect.bottom - boxRect.top);
        boolean widthLarger = (faceRect.right - faceRect.left) > (boxRect.right - boxRect.left);
        if (heightLarger || widthLarger) {
            return heightLarger && widthLarger ? 2 : 1;
        }
        return 0;
    }

    /**
     * Returns a code for the first edge of smallRect that lies strictly inside bigRect's span,
     * testing left, right, top and bottom in that order, or 0 when none does.
     */
    private int getOffsetDirection(Rect bigRect, Rect smallRect) {
        if (smallRect.left > bigRect.left && smallRect.left < bigRect.right) {
            return 4;
        } else if (smallRect.right > bigRect.left && smallRect.right < bigRect.right) {
            return 6;
        } else if (smallRect.top > bigRect.top && smallRect.top < bigRect.bottom) {
            return 8;
        } else if (smallRect.bottom > bigRect.top && smallRect.bottom < bigRect.bottom) {
            return 2;
        }
        return 0;
    }

    private FrameProcessor createFrameListener() {
        return videoFrame -> onFrameAvailable(videoFrame);
    }

    public final void onFrameAvailable(Frame frame) {
        InputImage mediaInputImage = null;
        Bitmap videoFrameBitmap = null;
        if (debugMode) {
            Log.e(logTag, "FRAME HEIGHT:" + frame.getSize().getHeight());
            Log.e(logTag, "FRAME WIDTH: " + frame.getSize().getWidth());
        }

        // The size is stored even for frames skipped by the guard below, so the scale helpers
        // always use the latest frame size.
        frameWidth = frame.getSize().getWidth();
        frameHeight = frame.getSize().getHeight();
        if (!processingFrame && !videoFinished) {
            processingFrame = true;
            // NV21 byte arrays and media Images are the two frame types handled. The same frame
            // feeds both the detector input and the bitmap that is kept for upload.
            if (frame.getDataClass() == byte[].class) {
                mediaInputImage = InputImage.fromByteArray((byte[]) frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotation(), ImageFormat.NV21);
                videoFrameBitmap = bitmapConverter.frameToBitmap(frame);
            } else if (frame.getDataClass() == Image.class) {
                Image fram = (Image) frame.getData();
                mediaInputImage = InputImage.fromMediaImage(fram, frame.getRotation());
                videoFrameBitmap = bitmapConverter.imageToBitmap(fram);
            }

            try {
                // Blocks this thread until detection finishes, and a detection failure is thrown
                // into the catch below.
                List faceList = (List) Tasks.await(faceDetector.process(mediaInputImage));
                FacePosition facePosition = analyzeFrame(faceList, mediaInputImage);
                // Checked again because onVideoTaken can finish the capture while this frame is in
                // detection.
                if (!videoFinished) {
                    if (facePosition == FacePosition.IN_POSITION) {

                        // faceInFrame is set by analyzeFrame from the head angles alone, while
                        // IN_POSITION comes from the box checks.
                        if (faceInFrame) {
                            //Start recording when in position and start timer to stop
                            if(!recordingStarted){
                                Log.d(logTag, "CameraView - Start Recording");
                                recordingStarted = true;
                                recordTimer.start();
                            }

                            if (!videoStarted) {
                                startVideoRecording();

                                Runnable showText;
                                // Passive mode shows the preparing text. Active mode shows the
                                // text asking the user to do it again.
                                if(passiveLiveness){
                                    showText = FaceLivenessMatchingAuto.this::showPreparingMessage;
                                }else{
                                    showText = FaceLivenessMatchingAuto.this::showFaceLostMessage;
                                }
                                runOnUiThread(showText);
                            }

                            // The synchronous path keeps plain bitmaps for middle-frame sampling,
                            // and the default path keeps each bitmap with its rotation for the
                            // video converter.
                            if (videoFrameBitmap != null) {
                                if (synchronousFrames) {
                                    frameBitmaps.add(videoFrameBitmap);
                                } else {
                                    videoFrames.add(new FrameBitmap(videoFrameBitmap, frame.getRotation()));
                                }
                            }

                            // stop recording once enough stable frames were counted
                            if (stableFrameCounter >= maxRecordFrames) {
                                // stopRequested makes the timer's onFinish a no-op, and
                                // recordingComplete sends the resulting onVideoTaken down the
                                // success path.
                                stopRequested = true;
                                recordTimer.cancel();
                                Log.d(logTag, "CameraView - Stop Recording Video at Frame " + stableFrameCounter);
                                runOnUiThread(FaceLivenessMatchingAuto.this::hideOverlay);
                                videoStarted = false;
                                recordingComplete = true;
                                FaceLivenessMatchingAuto.this.stopVideoRecording();
                            }
                        } else {
                            // tell the user which way the head is turned
                            String message = getString(R.string.face_liveness_centre_face);
                            switch (headDirection) {
                                case LEFT:
                                    message = getString(R.string.face_liveness_head_turned_left);
                                    break;
                                case RIGHT:
                                    message = getString(R.string.face_liveness_head_turned_right);
                                    break;
                                case UPWARD:
                                    message = getString(R.string.face_liveness_head_tilted_up);
                                    break;
                                case DOWNWARD:
                                    message = getString(R.string.face_liveness_head_tilted_down);
                                    break;
                                default:
                                    break;
                            }
                            final String statusMessage = message;
                            runOnUiThread(() -> FaceLivenessMatchingAuto.this.showStatusMessage(statusMessage));
                            // Stopping without recordingComplete makes onVideoTaken reset the
                            // state, so the attempt starts over once the head is straight again.
                            resetCapture();
                            FaceLivenessMatchingAuto.this.stopVideoRecording();
                        }

                    } else {
                        String decision;
                        // Any frame out of position discards the stable count and the synchronous
                        // frames collected so far.
                        stableFrameCounter = 0;
                        frameBitmaps.clear();
                        switch (facePosition) {
                            case NONE:
                                decision = "Face Outside" + "- no face";
                                runOnUiThread(new ShowFaceLostRunnable(this));
                                break;
                            case NOT_IN_POSITION:
                                decision = "Face Outside" + "- both fail";
                                runOnUiThread(new ShowNotInPositionRunnable(this));
                                break;
                            case TOO_LARGE:
                                decision = "Face Outside" + "- big box fail";
                                runOnUiThread(new ShowTooLargeRunnable(this));
                                break;
                            case TOO_SMALL:
                                decision = "Face Outside" + "- small box fail";
                                runOnUiThread(new ShowTooSmallRunnable(this));
                                break;
                            // NOT_IN_CENTER lands here: the outcome is logged only, and the
                            // instruction text keeps its previous value.
                            default:
                                decision = "Face Outside" + "- default case ";
                                break;
                        }
                        Log.d(logTag, decision);
                        runOnUiThread(FaceLivenessMatchingAuto.this::hideOverlayWithIcon);
                        resetCapture();
                        FaceLivenessMatchingAuto.this.stopVideoRecording();
                    }
                }
            } catch (Exception ex) {
                // String.valueOf turns a null message into the text "null", so requireNonNull
                // cannot throw here.
                String errorMessage = String.valueOf(ex.getMessage());
                Objects.requireNonNull(errorMessage);
                Log.d("Detector: ", errorMessage);
                runOnUiThread(FaceLivenessMatchingAuto.this::hideOverlayOnError);
                resetCapture();
                FaceLivenessMatchingAuto.this.stopVideoRecording();
                // Any failure in conversion, detection or analysis drops the attempt completely,
                // in the same way as a camera error.
                resetState();
            }

            // Milliseconds since the previous analysed frame, computed from nanoTime divided by
            // 1,000,000.
            Log.d(logTag, "System Time: " + (System.nanoTime() - lastFrameTime) / 1000000L);
            lastFrameTime = System.nanoTime();
            processingFrame = false;
        }
    }

    public boolean faceInFrame;
    /**
     * Stable in-position frames after which recording stops early, before the 3000 ms timer ends.
     */
    public int maxRecordFrames = 60;

    /**
     * Returns NONE, with no state change, when no face was detected. Otherwise it updates the view
     * size, head-angle state, stableFrameCounter and faceInFrame, and classifies the largest face
     * against the guide rectangles.
     */
    public final FacePosition analyzeFrame(List faceList, final InputImage mediaInputImage) {
        FacePosition position = FacePosition.NONE;

        if (faceList.size() > 0) {
            // The longer side is always taken as height, so the guide boxes assume a portrait
            // preview whatever the view's orientation.
            int largerSide = Math.max(cameraView.getHeight(), cameraView.getWidth());
            int smallerSide = Math.min(cameraView.getHeight(), cameraView.getWidth());
            float previewRatio = (float) largerSide / (float) smallerSide;


            if (debugMode) {
                Log.e("frameAnalyze", "CAMERA VIEW HEIGHT: " + largerSide);
                Log.e("frameAnalyze", "CAMERA VIEW WIDTH: " + smallerSide);
                Log.e("frameAnalyze", "CAMERA VIEW RATIO: " + previewRatio);
            }
            viewHeight = largerSide;
            viewWidth = smallerSide;

            // previews with a height to width ratio of 2 or more get a lower top and higher bottom for the inner box
            boolean HWeirdRatio = (previewRatio >= 2.0f);
            // For a 1080×2340 view, the ratio is about 2.17, so the factors are 7 and 10 and the
            // inner box spans 1023 to 1462 vertically. For a 1080×1920 view they are 6 and 11,
            // giving 720 to 1320.
            int CIRCLE_RADIUS_FROM_CENTER_HEIGHT = HWeirdRatio ? 7 : 6;
            int CAPTURE_BUTTON_FROM_BOTTOM_HEIGHT = HWeirdRatio ? 10 : 11;

            if (debugMode) {
                Log.e("frameAnalyze", "Top ratio " + CIRCLE_RADIUS_FROM_CENTER_HEIGHT);
                Log.e("frameAnalyze", "Bottom ratio " + CAPTURE_BUTTON_FROM_BOTTOM_HEIGHT);
            }


            // The face box must fit inside this one: 50 px from each side and from 2/16 to 15/16
            // of the height, which is 240 to 1800 on a 1920-high view.
            Rect outerCircleRect = new Rect(50, largerSide * 2 / 16,
                    smallerSide - 50, largerSide * 15 / 16);

            // This box must fit inside the face box, so the face has to cover the middle half of
            // the width, from 4/16 to 12/16.
            Rect innerCircleRect = new Rect(smallerSide * 4 / 16,
                    (CIRCLE_RADIUS_FROM_CENTER_HEIGHT * largerSide / 16),
                    smallerSide * 12 / 16, (CAPTURE_BUTTON_FROM_BOTTOM_HEIGHT * largerSide / 16));

            Iterator facesIterator = faceList.iterator();
            //Find largest face.
            Face largestFace = null;
            Face currentFace;
            while (facesIterator.hasNext()) {
                currentFace = (Face) facesIterator.next();
                // The first face seeds the search, so largestFace is never null here because the
                // list is non-empty. Ties keep the earlier face.
                if (largestFace == null) {
                    largestFace = currentFace;
                }

                if (currentFace.getBoundingBox().width() > largestFace.getBoundingBox().width()) {
                    largestFace = currentFace;
                }
            }

            // Pitch must lie strictly between −10 and 20 degrees, while yaw within ±12.5 and roll
            // within ±7.5 include their bounds.
            if(largestFace.getHeadEulerAngleX() > -10 && largestFace.getHeadEulerAngleX() < 20
                    && largestFace.getHeadEulerAngleY() >= -12.5 && largestFace.getHeadEulerAngleY() <= 12.5
                    && largestFace.getHeadEulerAngleZ() >= -7.5 && largestFace.getHeadEulerAngleZ() <= 7.5){
                faceInFrame = true;
                headDirection = HeadDirection.NORMAL;
                if(!passiveLiveness && largestFace.getSmilingProbability() > eyeOpenThreshold && largestFace.getLeftEyeOpenProbability() < eyeClosedThreshold && largestFace.getRightEyeOpenProbability() < eyeClosedThreshold){
                    passiveLiveness = true;
                    // This stop happens without recordingComplete, so onVideoTaken resets and a
                    // new recording starts on the next in-position frame, this time with stable
                    // frames counted.
                    FaceLivenessMatchingAuto.this.stopVideoRecording();
                }

                if(passiveLiveness){
                    stableFrameCounter++;
                }

            }else{
                // Pitch is tested before yaw. Roll has no direction of its own, so when only roll
                // is out of range, headDirection keeps its previous value.
                if(largestFace.getHeadEulerAngleX() <= -10){
                    headDirection = HeadDirection.DOWNWARD;
                }else if(largestFace.getHeadEulerAngleX() >= 20){
                    headDirection = HeadDirection.UPWARD;
                }else if(largestFace.getHeadEulerAngleY() < -12.5){
                    headDirection = HeadDirection.LEFT;
                }else if (largestFace.getHeadEulerAngleY() > 12.5){
                    headDirection = HeadDirection.RIGHT;
                }

                stableFrameCounter = 0;
                faceInFrame = false;
            }
            Log.d(logTag, "Frame counter : " + String.valueOf(this.stableFrameCounter));

            // The bitmap matches the view size so the debug drawing lines up with the preview, but
            // it is drawn on only in debug mode.
            Bitmap drawBitmap = Bitmap.createBitmap(smallerSide, largerSide, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(drawBitmap);
            // Worked example: with view 1080×1920, frame 640×480 and a face centred at 240, 320 of
            // size 160×200, the box becomes 360, 660 to 720, 1260. It fits the outer box but does
            // not cover the inner one (270 to 810), and neither size exceeds the inner box, so the
            // result is TOO_SMALL.
            Rect boundingBox = new Rect(
                    (int) (mirrorScaleX(largestFace.getBoundingBox().centerX()) - scaleWidth(largestFace.getBoundingBox().width() / 2f)),
                    (int) (scaleVerticalCoord(largestFace.getBoundingBox().centerY()) - scaleHeight(largestFace.getBoundingBox().height() / 2f)),
                    (int) (mirrorScaleX(largestFace.getBoundingBox().centerX()) + scaleWidth(largestFace.getBoundingBox().width() / 2f)),
                    (int) (scaleVerticalCoord(largestFace.getBoundingBox().centerY()) + scaleHeight(largestFace.getBoundingBox().height() / 2f))
            );

            boolean matchedOuterCircle = containsRect(boundingBox, outerCircleRect);
            boolean matchedInnerCircle = containsRect(innerCircleRect, boundingBox);

            int fitSizeOuterCircle = compareRectSize(boundingBox, outerCircleRect);
            int fitSizeInnerCircle = compareRectSize(boundingBox, innerCircleRect);


            if (debugMode) {
                Log.e(logTag, "----DEBUGGING LOG START----");
                Log.e(logTag, "BIG BOX's RECT: " + outerCircleRect.top + " " + outerCircleRect.bottom + " " + outerCircleRect.left + " " + outerCircleRect.right);
                Log.e(logTag, "FACE's RECT: " + boundingBox.top + " " + boundingBox.bottom + " " + boundingBox.left + " " + boundingBox.right);
                Log.e(logTag, "SMALL BOX's RECT: " + innerCircleRect.top + " " + innerCircleRect.bottom + " " + innerCircleRect.left + " " + innerCircleRect.right);
                Log.e(logTag, "WITHIN BIG BOX ? " + (matchedOuterCircle ? "YES" : "NO"));
                Log.e(logTag, "WITHIN SMALL BOX ? " + (matchedInnerCircle ? "YES" : "NO"));
            }

            /* Check whether face is at the center */

            if (matchedOuterCircle && matchedInnerCircle) {
                position = FacePosition.IN_POSITION;
            } else if (matchedOuterCircle || matchedInnerCircle) {
                if (debugMode) {
                    Log.e(logTag, "BIG BOX INDICATOR : " + fitSizeOuterCircle);
                    Log.e(logTag, "SMALL BOX INDICATOR : " + fitSizeInnerCircle);
                }
                // When exactly one check passes, a position is always chosen: NOT_IN_CENTER if the
                // face is within the outer box's size but larger than the inner box in both
                // dimensions, TOO_LARGE if any side exceeds the outer box, and TOO_SMALL
                // otherwise.
                if (fitSizeOuterCircle == 0 && fitSizeInnerCircle == 2) {
                    if (!matchedOuterCircle) {
                        getOffsetDirection(boundingBox, outerCircleRect);
                    } else {
                        getOffsetDirection(innerCircleRect, boundingBox);
                    }
                    position = FacePosition.NOT_IN_CENTER;
                } else if (fitSizeOuterCircle == 2 || fitSizeOuterCircle == 1) {
                    position = FacePosition.TOO_LARGE;
                } else if (fitSizeInnerCircle == 0 || fitSizeInnerCircle == 1) {
                    position = FacePosition.TOO_SMALL;
                }
            } else {
                position = FacePosition.NOT_IN_POSITION;
            }

            // The count incremented above for good head angles is discarded when the box check
            // fails.
            if (position != FacePosition.IN_POSITION) {
                stableFrameCounter = 0;
            }

            // indicate face position to the frame
            if (debugMode) {
                canvas.drawRect(boundingBox, position == FacePosition.IN_POSITION ? greenPaint : bluePaint);
                canvas.drawRect(outerCircleRect, redPaint);
                canvas.drawRect(innerCircleRect, redPaint);
                activity.runOnUiThread(() -> showDebugBitmap(drawBitmap));
                Log.e(logTag, "----DEBUGGING LOG END----");
            }
        }
        return position;
    }

    /**
     * This method and the show and hide helpers below change views, and every call to them in this
     * class goes through runOnUiThread.
     */
    public final void showDebugBitmap(final Bitmap drawBitmap) {
        debugImageView.setImageBitmap(drawBitmap);
    }

    private void showPreparingMessage() {
        instructionText.setText(R.string.face_liveness_video_start);
        faceIconView.setImageResource(R.drawable.face_position_perfect);
    }

    public final void showStatusMessage(String message) {
        instructionText.setText(message);
        overlayLayout.setVisibility(View.INVISIBLE);
        faceIconView.setImageResource(R.drawable.face_position_center);
    }

    private void showFaceLostMessage() {
        instructionText.setText(R.string.face_liveness_face_not_found_please_do_it_again);
        faceIconView.setImageResource(R.drawable.face_position_perfect);
    }

    private void hideOverlay() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }
    private void hideOverlayWithIcon() {
        overlayLayout.setVisibility(View.INVISIBLE);
        faceIconView.setImageResource(R.drawable.face_position_center);
    }

    public final void hideOverlayOnError() {
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public final void showDetectedMessage() {
        instructionText.setText(R.string.face_liveness_video_completed);
        overlayLayout.setVisibility(View.INVISIBLE);
    }

    public final void showFaceLostMessageText() {
        instructionText.setText(R.string.face_liveness_face_lost);
    }

    public void reportResult() {
        // Both values are inserted without quotes, so each must already be JSON text. A null field
        // prints as null.
        finishWithResult(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult));
    }

    /**
     * Clears the per-attempt flags, the stable count and the collected video frames.
     * recordingStarted, recordingComplete and stopRequested are left as they are.
     */
    public void resetState() {
        Log.d(logTag, "reset");
        processingFrame = false;
        videoStarted = false;
        videoFinished = false;
        stableFrameCounter = 0;

        videoFrames.clear();

        runOnUiThread(FaceLivenessMatchingAuto.this::showFaceLostMessageText);
    }

    /**
     * Runs on the worker thread started by onFinishRecord. The start time is handed to the
     * callback for its elapsed-time log.
     */
    public final void encodeVideoFrames(final VideoResult video) {
        long startTimeMillis = System.currentTimeMillis();
        if (convertVideo) {
            showLoading("", getString(R.string.face_liveness_converting_video));
            // video_converted.mp4 is the same path that processVideoResult later uploads when the
            // conversion succeeded.
            videoConverter.convert(videoFrames, getExternalFilesDir(null).getPath() + "/video_converted.mp4",
                    new VideoConversionCallback(this, startTimeMillis, video));
        }
    }

    /**
     * These static helpers let VideoConversionCallback set the private-facing result and reach the
     * private processVideoResult.
     */
    public static void setConversionSuccess(FaceLivenessMatchingAuto activity, boolean success) {
        activity.conversionSuccess = success;
    }

    public static void runProcessVideoResult(FaceLivenessMatchingAuto activity, VideoResult video) {
        activity.processVideoResult(video);
    }

    /**
     * Uploads the converted file when the conversion succeeded and the recorded snapshot
     * otherwise. The reply is then stored as matchingResult, and livenessResult is the same reply
     * with a videoPath field pointing at the uploaded file.
     */
    private void processVideoResult(final VideoResult video) {
        if(!KycApi.client.hasSession()){
            showError(getResources().getString(R.string.session_not_found));
            return;
        }
        showLoading("", getString(R.string.face_liveness_saving));
        // the converted video replaces the recorded one when the conversion succeeded
        File videoFile = video.getFile();
        if (convertVideo && conversionSuccess) {
            Log.d("faceImage", "Use the extracted video");
            videoFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
        }
        OcrCallback ocrCallback = new OcrCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                matchingResult = (String) response;
                File resultFile = video.getFile();
                // The file choice is made again here so that videoPath names the same file that
                // was sent.
                if (convertVideo && conversionSuccess) {
                    Log.d("faceImage", "Use the extracted video");
                    resultFile = new File(getExternalFilesDir(null).getPath() + "/video_converted.mp4");
                }
                livenessResult = KycApi.putJsonField(matchingResult, "videoPath", resultFile.getAbsolutePath());
                reportResult();
            }

            @Override
            public void onError(Exception exception) {
                hideLoading();
                showError(exception.getMessage());
            }
        };

        try {
            // The third argument repeats the same converted-or-not condition that chose videoFile.
            KycApi.client.verifyVideo(videoFile, exportFace, convertVideo && conversionSuccess, getRequestParams())
                    .setCallback(ocrCallback)
                    .execute();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Synchronous-path upload: sends the three middle frames together with the recorded snapshot,
     * and the snapshot's path becomes videoPath in livenessResult.
     */
    public final void processFrameBitmaps(final VideoResult video) {
        if(!KycApi.client.hasSession()){
            showError(getResources().getString(R.string.session_not_found));
            return;
        }
        showLoading("", getString(R.string.face_liveness_saving));
        OcrCallback ocrCallback = new OcrCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                matchingResult = (String) response;
                livenessResult = KycApi.putJsonField(matchingResult, "videoPath", video.getFile().getAbsolutePath());
                reportResult();
            }

            @Override
            public void onError(Exception exception) {
                hideLoading();
                showError(exception.getMessage());
            }
        };

        try {
            KycApi.client.verifyFrames(middleFrameBitmaps, video.getFile())
                    .setCallback(ocrCallback)
                    .execute();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    public void selectMiddleFrames(){
        // Example with 7 frames: 7/2 is 3 in integer arithmetic, midFrame drops to 2 and indices
        // 2, 3 and 4 are taken. With fewer than 3 frames an index is out of range and the error
        // message is shown.
        int midFrame = (int) Math.ceil((float)(frameBitmaps.size()/2));
        try {
            midFrame = midFrame - 1;
            for(int i = 0; i < sampleFrameCount; i++) {
                middleFrameBitmaps.add((Bitmap) frameBitmaps.get(midFrame));
                midFrame++;
            }
        } catch (Exception ex) {
            showError("Error on retrieving the middle three second image");
        }
    }
}
