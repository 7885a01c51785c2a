/*
 * Runs a TensorFlow Lite detector over camera frames while recording a fixed-length video, then
 * returns the video path with the best confidence seen for the Hibiscus, Line and Map labels.
 * loadModel builds the detector from assets, the frame processor passes each frame to
 * processFrame, and the record button starts a video snapshot. When recording starts, the camera
 * listener resets the three peak fields and starts the countdown. processFrame raises the peaks
 * and highlights matching labels while recording is true, and onVideoTaken formats the peaks into
 * a JSON string passed to finishWithResult.
 */
package com.obrarel.ekyc110.hologram;

import core.StringRes;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;

import android.graphics.Bitmap;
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

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import base.BaseCameraActivity;
import detection.Detector;
import detection.DetectorFactory;
import core.ColorRes;
import core.IdRes;
import core.LayoutRes;

public class Hologram extends BaseCameraActivity {

    public ImageView backButton;

    public TextView countdownText;

    public int durationSeconds = 30;

    /**
     * This value is decremented before each tick is shown and reset to durationSeconds when the
     * timer finishes.
     */
    public int remainingSeconds = 30;

    public CountDownTimer countDownTimer;

    public RelativeLayout overlayLayout;

    public Button recordButton;

    public TextView hibiscusLabel;

    public TextView lineLabel;

    public TextView mapLabel;

    public Detector detector;

    public int inputSize;

    public boolean recording = false;

    /**
     * The threshold is compared against confidences already scaled to percent, so 30 means a raw
     * score above 0.30.
     */
    public float threshold = 30.0f;

    /**
     * Holds the peak percent for one label over the current recording, is reset when recording
     * starts, and is written into the result JSON.
     */
    public float hibiscusConfidence = 0.0f;

    public float lineConfidence = 0.0f;

    public float mapConfidence = 0.0f;

    public static void reportResult(Hologram activity, String result) {
        activity.finishWithResult(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_hologram);
        rootView = (View) findViewById(IdRes.container_hologram);

        cameraView = (CameraView) findViewById(IdRes.camera);

        loadModel();
        configureCamera();
        initViews();
    }



    @Override
    public void configureCamera() {
        super.configureCamera();

        cameraView.setMode(Mode.PICTURE);

        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoRecordingEnd() {
                super.onVideoRecordingEnd();
            }


            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // Frames seen between the record click and this callback already have recording
                // set, so clearing the peaks here discards their values.
                countDownTimer.start();
                hibiscusConfidence = 0;
                lineConfidence = 0;
                mapConfidence = 0;
            }


            @Override
            public void onVideoTaken(VideoResult result) {

                // JSON numbers always use a dot as decimal separator
                String api_res = "{\"status\":\"success\",\"code\":\"SUCCESS\",\"message\":\"Success\", " +
                        "\"data\":"+String.format(
                        Locale.US,
                        "{\"videoPath\":\"%s\",\"hibiscusConfidence\":%.2f,\"lineConfidence\":%.2f,\"mapConfidence\":%.2f}",
                        result.getFile().getAbsolutePath(),
                        hibiscusConfidence,
                        lineConfidence,
                        mapConfidence)+"}";
                // For example, peaks of 87.3, 0 and 12.5 appear in data as 87.30, 0.00 and 12.50,
                // next to the video's absolute path.
                reportResult(Hologram.this, api_res);
            }
        });

    }


    @Override
    public FrameProcessor createFrameListener() {

        return frame -> {

            // CameraView calls frame processors off the UI thread, so processFrame must not touch
            // views directly.
            processFrame(frame);
        };
    }


    // get result from image
    public final void processFrame(Frame frame){

        Bitmap frameImage = this.toBitmap(frame);
        Bitmap image = Bitmap.createScaledBitmap(frameImage,frameImage.getWidth(),frameImage.getHeight(), true);

        // The detector takes a square inputSize by inputSize image, so the frame is stretched to
        // that size without keeping its aspect ratio and without filtering.
        Bitmap resized_img = Bitmap.createScaledBitmap(image,inputSize,inputSize, false);

        // Detection runs on every frame, but its results are used only while recording is true.
        List<Detector.Recognition> results = detector.detect(resized_img);

        // process result
        if(recording){
            for(Detector.Recognition result : results) {
                // Scores are turned into percent. For example, 0.42 becomes 42.0, which is above
                // the threshold and above a stored Line peak of 30.0, so both checks below fire
                // for that Line result.
                float confidence = result.getConfidence() * 100;
                String title = result.getLabel();

                // Labels other than the three known ones update no peak but still reach the
                // threshold check, where highlightLabel ignores them.
                switch (title){
                    case "Hibiscus":
                        if(hibiscusConfidence < confidence){
                            hibiscusConfidence = confidence;
                            Log.d(logTag,title + " - " + confidence);

                        }
                        break;

                    case "Line":
                        if(lineConfidence < confidence){
                            lineConfidence = confidence;
                            Log.d(logTag,title + " - " + confidence);

                        }
                        break;

                    case "Map":
                        if(mapConfidence < confidence){
                            mapConfidence = confidence;
                            Log.d(logTag,title + " - " + confidence);

                        }
                        break;
                }

                if (confidence > threshold) {
                    // The change is posted to the UI thread because the text colour is changed
                    // from a frame callback.
                    runOnUiThread(() -> highlightLabel(title));

                    Log.d(logTag, title + " -=============- " + confidence);
                }
            }


        }
    }

    public final void highlightLabel(String title) {
        TextView textView = null;
        switch (title){
            case "Hibiscus":
                textView = hibiscusLabel;
                break;
            case "Line":
                textView = lineLabel;
                break;
            case "Map":
                textView = mapLabel;
                break;
            default:
                return;
        }

        textView.setTextColor(getResources().getColor(ColorRes.highlight));
    }


    public void loadModel() {
        try {
            detector = DetectorFactory.create(
                    getAssets(),
                    "hologram/detect.tflite",
                    "file:///android_asset/hologram/labelmap.txt",
                    300,
                    false);
            // inputSize is set only after the factory succeeds and matches the 300 input size
            // passed to it. On IOException the error is only logged.
            inputSize = 300;
        } catch (final IOException e) {
            e.printStackTrace();
            Log.e(logTag, e.toString());
        }
    }

    public final void onRecordClicked(View view) {

        countdownText.setVisibility(View.VISIBLE);
        recording = true;
        overlayLayout.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
        // The file name is fixed and sits in the app's external files directory, so each recording
        // replaces the last one.
        File videoFile = new File(appContext.getExternalFilesDir(null), "videoHologram.mp4");
        // 30 s becomes 30000 ms, and the listener's onVideoTaken delivers the file when the
        // snapshot ends.
        cameraView.takeVideoSnapshot(videoFile, durationSeconds * 1000);

    }

    public final void onBackClicked(View view) {

        finishCancelled();
    }


    public void initViews() {

        backButton = findViewById(IdRes.back_button);
        backButton.setOnClickListener(view-> {
           onBackClicked(view);
        });


        countdownText = findViewById(IdRes.text_countdown);

        hibiscusLabel = findViewById(IdRes.hibiscus_label);

        lineLabel = findViewById(IdRes.line_label);

        mapLabel = findViewById(IdRes.map_label);

        overlayLayout = findViewById(IdRes.overlay_area);

        recordButton = (Button) findViewById(IdRes.button_capture);
        recordButton.setOnClickListener(view -> {

            onRecordClicked(view);
        });


        // The timer ticks every 1000 ms over 30000 ms. The first tick fires as soon as start is
        // called, so the text first shows 29.
        countDownTimer = new CountDownTimer (durationSeconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                countdownText.setText(getResources().getString(StringRes.countdownFormat, --remainingSeconds));
            }

            public void onFinish() {
                // Restores the count so that a later recording starts again from durationSeconds.
                remainingSeconds = durationSeconds;
            }
        };
    }
}
