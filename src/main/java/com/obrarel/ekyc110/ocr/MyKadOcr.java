/*
 * Camera activity that captures one or both sides of an ID card, crops them, uploads them through
 * KycApi.client and finishes with the server's JSON result. readIntentExtras must run before
 * startCamera and updateUi, because both read idType and autoCapture. With autoCapture, each
 * preview frame goes through detectFrame and onFrameDetected, which count consecutive frames
 * showing an ID-number text block inside a target area and take the picture after enough of them.
 * Captured pictures reach handleCapturedBitmap, which uses isFrontSide, singleShot and
 * autoRunEnabled to choose between prompting for the back, uploading one side and uploading both.
 * Results and errors leave through the static post helpers.
 */
package com.obrarel.ekyc110.ocr;

import core.BackgroundResult;
import core.DrawableRes;
import core.IdRes;
import core.IntegerRes;
import core.LayoutRes;
import core.StringRes;

import base.OcrActivity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.firebase.ml.vision.FirebaseVision;
import androidx.core.app.ActivityCompat;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import kyc.BitmapProcessor;
import kyc.KycApi;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import app.upload.OcrCallback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;

public class MyKadOcr extends OcrActivity {

    /**
     * If set, scans both sides of MyKad
     */
    public boolean autoRunEnabled = true;

    /**
     * scans a single side only
     */
    public boolean singleShot;

    /**
     * auto capture on facing the frame
     */
    public boolean autoCapture;

    /**
     * whether the front side is being scanned
     */
    public boolean isFrontSide;

    /**
     * When set, processSide finishes the activity right after starting the upload, and a
     * single-shot result is later stored in BackgroundResult; readIntentExtras clears it unless
     * singleShot is on.
     */
    public boolean runInBackground;

    /**
     * Passed unchanged to both upload calls.
     */
    public boolean exportFace;
    /**
     * From the ID_TYPE extra. "mykad" (any case) selects the MyKad guides and the two-step upload.
     * Any other value must contain an underscore, because its first two parts appear in the
     * instructions: "abc_def" shows as "ABC DEF".
     */
    public String idType;

    /**
     * Number of hits pictureLatch counts down before auto capture fires; loaded from resources in
     * updateUi when autoCapture is on.
     */
    public int captureCount;
    /**
     * Both bitmaps are kept between the two captures so handleCapturedBitmap can upload them once
     * the back side is taken.
     */
    public Bitmap frontBitmap;
    public Bitmap backBitmap;

    /**
     * Field initializers run in declaration order and captureCount is still 0 here, so this latch
     * starts at zero. updateUi recreates it once captureCount is set.
     */
    public CountDownLatch pictureLatch = new CountDownLatch(captureCount);
    /**
     * Reaches zero once a picture has been triggered, so later frames cannot trigger another until
     * showBackPrompt recreates it.
     */
    public CountDownLatch detectLatch = new CountDownLatch(1);
    /**
     * The per-side response strings are held here until they are combined into the final result.
     */
    public String frontResult;
    public String backResult;

    /**
     * Stays null unless initCamera runs (autoCapture only), and detectFrame returns at once while
     * it is null.
     */
    public FirebaseVisionTextRecognizer ocrEngine;
    public FirebaseVisionFaceDetector ocrClient;
    /**
     * Front-side ID number: six digits, two digits and two to four digits joined by hyphens, 12 to
     * 14 characters in all, e.g. 123456-78-9012.
     */
    public final String idNumberRegex = "\\d{6}-\\d{2}-\\d{2,4}";
    /**
     * Back-side text: the same number with a four-digit last group, then a hyphen and any
     * remainder, so at least 15 characters.
     */
    public final String backIdRegex = "(\\d{6}-\\d{2}-\\d{4}-.*)";
    /**
     * Checked in onCreate, and again in onRequestPermissionsResult after the request with code 10.
     */
    public final String[] requiredPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    @Override
    public void onCameraImage(PictureResult image) {
        Log.d("Rotation", String.valueOf(image.getRotation()));

        // The conversion is asynchronous; the bitmap arrives in this callback and only then
        // reaches handleCapturedBitmap.
        image.toBitmap(bitmap -> {
            handleCapturedBitmap(bitmap);
        });
    }

    @Override
    public void updateUi() {
        // Sets the front-side guide and instructions, switches to the back prompt for a
        // single-shot back scan, and in autoCapture mode loads captureCount and hides the manual
        // capture button.
        super.updateUi();

        if (idType.equalsIgnoreCase("mykad")) {
            instructionText.setText(StringRes.scanMykadFront);
            frameGuide.setImageResource(DrawableRes.mykadFront);
        }
        else {
            // split("_") needs at least one underscore in idType, or index 1 throws.
            instructionText.setText(getString(StringRes.scanFrontOf) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase());
            frameGuide.setImageResource(DrawableRes.idFrame);
        }

        if (singleShot && !isFrontSide) {
            // Overwrites the front guide and text set just above with the back-side ones.
            showBackPrompt();
        }

        if (autoCapture) {
            captureCount = getResources().getInteger(IntegerRes.autoCaptureCount);
            pictureLatch = new CountDownLatch(captureCount);
            captureButton.setVisibility(View.GONE);
        }
    }

    @Override
    public FrameProcessor createFrameListener() {
        // Every preview frame is handed to detectFrame.
        return source -> detectFrame(source);
    }

    /**
     * Scans both sides of the ID
     * @param front   Bitmap of front
     * @param back    Bitmap of back
     */
    public void processBothSides(Bitmap front, Bitmap back) {
        // Both sides go in one upload; in the shown flow this is reached only for types other than
        // "mykad".
        if (!KycApi.client.isReady()) {
            showError(getResources().getString(StringRes.notReady));
            return;
        }

        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object response) {

                hideLoading();

                // prepare the output according to template
                JsonObject idFront = null;
                JsonObject idBack = null;
                String jsonTemplate = "{\"status\":\"success\"}";

                String responseString = (String) response;
                JsonObject responseJson = JsonParser.parseString(responseString).getAsJsonObject();
                // Example: {"status":"success","data":{"frontID":{...}}} gives idFront as a copy
                // whose data is the frontID object, and leaves idBack null. Any other status, or
                // no data member, removes data and gives both sides the same status-only copy.
                if (responseJson.get("status").getAsString().equalsIgnoreCase("success") && responseJson.has("data")) {
                    JsonObject dataJson = responseJson.get("data").getAsJsonObject();
                    if (dataJson.has("frontID")) {
                        idFront = responseJson.deepCopy();

                        JsonObject front = dataJson.get("frontID").getAsJsonObject();

                        idFront.add("data", front);
                    }

                    if (dataJson.has("backID")) {
                        idBack = responseJson.deepCopy();

                        JsonObject back = dataJson.get("backID").getAsJsonObject();
                        idBack.add("data", back);
                    }
                } else {
                    responseJson.remove("data");
                    idFront = responseJson.deepCopy();
                    idBack = responseJson.deepCopy();
                }

                // If the response lacks a side, that side's result falls back to a bare success
                // status.
                frontResult = idFront == null ? jsonTemplate : idFront.toString();
                backResult = idBack == null ? jsonTemplate : idBack.toString();

                // Produces {idFront: <front>, idBack: <back>}, with the key names written without
                // quotes.
                String results = String.format("{%s: %s, %s: %s}", "idFront", frontResult, "idBack", backResult);
                postBothSidesUploadResult(MyKadOcr.this, results);
            }

            @Override
            public void onError(Exception e) {
                // Any failure of the combined upload goes to showError through postFrontError.
                postFrontError(MyKadOcr.this, e.getMessage());
            }
        };

        Bitmap frontBmp = front;
        Bitmap backBmp = back;

        // A landscape bitmap (width greater than height) goes through KycApi.rotateBitmap with 90
        // before cropping; a portrait one is used as is.
        if (front.getWidth() > front.getHeight()) {
            frontBmp = KycApi.rotateBitmap(front, 90);
        }

        if (back.getWidth() > back.getHeight()) {
            backBmp = KycApi.rotateBitmap(back, 90);
        }

        BitmapProcessor processor = new BitmapProcessor();
        // Both sides are cropped to the same KycApi.cropArea before upload.
        Bitmap croppedFront = processor.crop(KycApi.cropArea, frontBmp);
        Bitmap croppedBack = processor.crop(KycApi.cropArea, backBmp);
        Runnable task = () -> {
            sendBothSides(croppedFront, croppedBack, "", callback);
        };

        // The upload runs on a new thread and reports through the callback above.
        new Thread(task).start();

        if (runInBackground) {
            finishWithResult("RUNNING_IN_BACKGROUND");
        }
    }

    /**
     * Scans one side of the ID
     * @param bitmap   Bitmap of target side
     * @param isFront  Is front side
     */
    public void processSide(Bitmap bitmap, boolean isFront) {
        if (!KycApi.client.isReady()) {
            showError(getResources().getString(StringRes.notReady));
            return;
        }

        // side is the label sent with the upload, FRONT or BACK.
        String side;
        if (isFront) {
            showLoading("", getString(StringRes.processingFront));
            side = "FRONT";
        } else {
            showLoading("", getString(StringRes.processingBack));
            side = "BACK";
        }

        BitmapProcessor processor = new BitmapProcessor();
        Bitmap cropped = processor.crop(KycApi.cropArea, bitmap);

        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();

                String result = (String) response;

                // Single shot finishes with the response. When running in background, the response
                // is stored in BackgroundResult instead, because the activity already finished
                // when the upload started.
                if (singleShot) {
                    if (runInBackground) {
                        if (isFront) {
                            BackgroundResult.setFront(result);
                        } else {
                            BackgroundResult.setBack(result);
                        }
                    } else {
                        postSingleResult(MyKadOcr.this, result);
                    }
                }
                else if (isFront) {
                    frontResult = result;
                    // With auto run, the back upload is started only from the front's success, so
                    // the two uploads run one after the other. Example: front success stores
                    // frontResult and calls processSide(backBitmap, false); back success stores
                    // backResult and finishes with both.
                    if (autoRunEnabled) {
                        processSide(backBitmap, false);
                    }
                    else {
                        // the type check has no effect here
                        idType.equalsIgnoreCase("mykad");
                        String results = String.format("{%s: %s}", "idFront", frontResult);
                        // Without auto run, the activity finishes with the front side alone, as
                        // {idFront: <front>}.
                        postFrontOnlyResult(MyKadOcr.this, results);
                    }
                } else {
                    backResult = result;
                    // the type check has no effect here
                    idType.equalsIgnoreCase("mykad");
                    String results = String.format("{%s: %s, %s: %s}", "idFront", frontResult, "idBack",
                            backResult);
                    postBothSidesResult(MyKadOcr.this, results);
                }
            }

            @Override
            public void onError(Exception e) {
                // Errors from either side are reported through postBackError.
                postBackError(MyKadOcr.this, e.getMessage());
            }
        };

        String finalSide = side;
        Runnable task = () -> {
            sendSingleSide(cropped, finalSide, callback);
        };

        new Thread(task).start();

        // The activity finishes at once with RUNNING_IN_BACKGROUND while the upload thread keeps
        // running.
        if (runInBackground) {
            finishWithResult("RUNNING_IN_BACKGROUND");
        }
    }

    /**
     * Reads the scan mode from the intent extras and normalizes it. Only "mykad" keeps singleShot
     * and autoCapture, and runInBackground survives only in single-shot mode.
     */
    public void readIntentExtras() {
        Intent intent = this.getIntent();

        singleShot = intent.getBooleanExtra("SINGLE_SHOT", false);
        autoCapture = intent.getBooleanExtra("AUTO_CAPTURE", false);
        isFrontSide = intent.getBooleanExtra("IS_FRONT", true);
        runInBackground = intent.getBooleanExtra("RUN_IN_BACKGROUND", false);
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        idType = intent.getStringExtra("ID_TYPE");

        // autoRunEnabled comes from the config entry keyed by idType. If that lookup throws
        // (missing entry, not a boolean), the previous value stays, which is true by default.
        JsonObject configJson = KycApi.client.config;
        if (configJson == null) {
            autoRunEnabled = true;
        } else {
            try {
                autoRunEnabled = configJson.get(idType).getAsBoolean();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Checked after the config lookup; onCreate and onRequestPermissionsResult test idType for
        // null again, so they stop before starting the camera.
        if (idType == null) {
            showError("Missing Parameter");
            return;
        }

        if (!idType.equalsIgnoreCase("mykad")) {
            singleShot = false;
            autoCapture = false;
        }

        // when not single shot, start from the front side
        if (!singleShot) {
            isFrontSide = true;
            runInBackground = false;
        }

        // Only autoCapture creates the text recognizer, so frame detection stays off otherwise.
        if (autoCapture) {
            initCamera();
        }
    }

    /**
     * Runs on the upload thread. Exceptions thrown while building or executing the request go to
     * showError, not to the callback.
     */
    public final void sendBothSides(Bitmap front, Bitmap back, String isDemo, OcrCallback callback) {
        try {
            KycApi.client.uploadBothSides(front, back, isDemo, exportFace, idType, getRequestParams()).setCallback(callback).execute();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Same as sendBothSides, but for one side labelled by side.
     */
    public final void sendSingleSide(Bitmap bitmap, String side, OcrCallback callback) {
        try {
            KycApi.client.uploadSingleSide(bitmap, side, exportFace, idType, getRequestParams()).setCallback(callback).execute();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Converts the preview frame to a bitmap, runs the on-device text recognizer on it and passes
     * the recognized text to onFrameDetected. Tasks.await holds the calling thread until
     * recognition completes.
     */
    public final void detectFrame(Frame frame) {
        if (ocrEngine == null) {
            return;
        }
        Bitmap currentFrameBitmap = frameToBitmap(frame);
        FirebaseVisionImage currentFrame = FirebaseVisionImage.fromBitmap(currentFrameBitmap);
        OnSuccessListener onSuccessListener = detection -> {
            onFrameDetected(currentFrame, (FirebaseVisionText) detection);
        };

        try {
            Tasks.await(ocrEngine.processImage(currentFrame).addOnSuccessListener(onSuccessListener));
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            showError(e.getMessage());
        }
    }

    /**
     * A frame is a hit when any text block passes isIdInFrame. Each hit counts pictureLatch down
     * and shows the detected guide; once pictureLatch is already at zero, the next hit counts
     * detectLatch down and calls takePicture. Example with captureCount 3: hits 1 to 3 bring the
     * count to 0, and hit 4 takes the picture. A frame without a hit, or any frame after the
     * picture, rebuilds pictureLatch, so the hits must be consecutive.
     */
    public final void onFrameDetected(FirebaseVisionImage frame, FirebaseVisionText detection) {

        FirebaseVisionText result = detection;
        List<FirebaseVisionText.TextBlock> resultList = result.getTextBlocks();

        if (resultList.size() > 0) {
            if (detectLatch.getCount() > 0) {
                boolean hasFace = false;
                for (FirebaseVisionText.TextBlock item : resultList) {
                    if (isIdInFrame(item, frame.getBitmap(), isFrontSide)) {
                        hasFace = true;
                        break;
                    }
                }
                if (hasFace) {
                    Log.d(logTag, "Frame - Take Picture");
                    // Tested before counting down, so the picture comes on the hit after the count
                    // reaches zero, not on the one that reaches it.
                    if (pictureLatch.getCount() <= 0) {
                        detectLatch.countDown();
                        takePicture();
                    }
                    pictureLatch.countDown();
                    if (isFrontSide) {
                        if (idType.equalsIgnoreCase("mykad")) {
                            frameGuide.setImageResource(DrawableRes.mykadFrontDetected);
                        }
                        else {
                            frameGuide.setImageResource(DrawableRes.idFrameDetected);
                        }
                    }
                    else {
                        if (idType.equalsIgnoreCase("mykad")) {
                            frameGuide.setImageResource(DrawableRes.mykadBackDetected);
                        }
                        else {
                            frameGuide.setImageResource(DrawableRes.idFrameDetected);
                        }
                    }
                    instructionText.setText(StringRes.idDetected);
                    // Returning keeps the count; falling through to the code below would reset it.
                    return;
                }
            }

            // Text was found but no block passed isIdInFrame, or a picture was already taken:
            // restart the count and show the side's normal guide.
            pictureLatch = new CountDownLatch(captureCount);
            if (isFrontSide) {
                if (idType.equalsIgnoreCase("mykad")) {
                    frameGuide.setImageResource(DrawableRes.mykadFront);
                    instructionText.setText(StringRes.scanMykadFront);
                }
                else {
                    frameGuide.setImageResource(DrawableRes.idFrame);
                    instructionText.setText(getString(StringRes.scanFrontOf) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase());

                }
            }
            else {
                if (idType.equalsIgnoreCase("mykad")) {
                    frameGuide.setImageResource(DrawableRes.mykadBack);
                    instructionText.setText(StringRes.scanMykadBack);
                }
                else {
                    frameGuide.setImageResource(DrawableRes.idFrame);
                    instructionText.setText(getString(StringRes.scanBackOf) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase());
                }
            }
        } else {
            // No text at all: the same reset as above.
            pictureLatch = new CountDownLatch(captureCount);
            if (isFrontSide) {
                if (idType.equalsIgnoreCase("mykad")) {
                    instructionText.setText(StringRes.scanMykadFront);
                    frameGuide.setImageResource(DrawableRes.mykadFront);
                }
                else {
                    instructionText.setText(getString(StringRes.scanFrontOf) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase());
                    frameGuide.setImageResource(DrawableRes.idFrame);
                }
            }
            else {
                if (idType.equalsIgnoreCase("mykad")) {
                    instructionText.setText(StringRes.scanMykadBack);
                    frameGuide.setImageResource(DrawableRes.mykadBack);
                }
                else {
                    instructionText.setText(getString(StringRes.scanBackOf) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase());
                    frameGuide.setImageResource(DrawableRes.idFrame);
                }
            }
        }
    }

    /**
     * This method gets the captured output from camera
     * @param capturedPhoto Bitmap of camera output
     */
    public final void handleCapturedBitmap(Bitmap capturedPhoto) {
        JsonObject config = KycApi.client.config;

        try {
            // Reloaded on every capture; a null config or missing entry throws here and leaves the
            // current value.
            autoRunEnabled = config.get(idType).getAsBoolean();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // front side captured
        if (isFrontSide) {
            // The front bitmap is uploaded now only for single shot or with auto run off.
            // Otherwise the screen switches to the back side, and the upload waits for the back
            // capture.
            frontBitmap = capturedPhoto;
            if (singleShot || !autoRunEnabled) {
                // scan front only
                processSide(capturedPhoto, true);
            } else {
                // prompt to scan back
                showBackPrompt();
            }
        }

        // back side captured
        else {
            // Reset so that the next capture starts again from the front.
            isFrontSide = true;
            backBitmap = capturedPhoto;
            if (singleShot) {
                // scan back only
                processSide(capturedPhoto, false);
            } else {
                // Other types send both bitmaps in one upload; "mykad" uploads the front first,
                // and the back follows from processSide's success callback.
                if (!idType.equalsIgnoreCase("mykad")) {
                    // scan front and back
                    processBothSides(frontBitmap, backBitmap);
                }
                else {
                    processSide(frontBitmap, true);
                }
            }
        }
    }

    public void initCamera() {
        // Creating the text recognizer is what enables detectFrame; a face detector is also built
        // into ocrClient.
        ocrEngine = FirebaseVision.getInstance().getOnDeviceTextRecognizer();

        FirebaseVisionFaceDetectorOptions cameraProperty = new FirebaseVisionFaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setClassificationMode(2).build();

        ocrClient = FirebaseVision.getInstance().getVisionFaceDetector(cameraProperty);
    }

    /**
     * Switches the screen to the back side. With autoCapture, new latches re-arm detection,
     * because detectLatch is at zero after the front picture.
     */
    public final void showBackPrompt() {
        isFrontSide = false;

        if (idType.equalsIgnoreCase("mykad")) {
            instructionText.setText(getResources().getString(StringRes.scanMykadBack));
            frameGuide.setImageResource(DrawableRes.mykadBack);
        }

        else {
            frameGuide.setImageResource(DrawableRes.idFrame);
            instructionText.setText(getString(StringRes.scanBackOf) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase());

        }

        hideLoading();

        if (autoCapture) {
            pictureLatch = new CountDownLatch(captureCount);
            detectLatch = new CountDownLatch(1);
        }
    }

    /**
     * Accepts a block only if its whole text matches the side's ID pattern and its box lies
     * vertically inside a band centred on the camera view: 95% of the short side wide and 45% of
     * the long side high. Example: a 1080x1920 view gives centre (540, 960), top 528 and bottom
     * 1392, so the block's top must exceed 528 and its bottom be under 1392. Only top and bottom
     * are compared.
     */
    public final boolean isIdInFrame(FirebaseVisionText.TextBlock detection, Bitmap capturedBitmap, boolean isFront) {
        String detectedText = detection.getText();
        int frameHeight = capturedBitmap.getHeight();
        int paddingH = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int paddingW = Math.min(cameraView.getHeight(), cameraView.getWidth());

        Point previewCenter = new Point(paddingW/2, paddingH/2);
        int targetW = paddingW*95/100;
        int targetH = paddingH*45/100;
        Rect target = new Rect(previewCenter.x - (targetW /2), previewCenter.y - (targetH /2), previewCenter.x + (targetW /2), previewCenter.y + (targetH /2));
        if (isFront) {
            // The range 12 to 14 equals the lengths idNumberRegex can match. matches() needs the
            // whole block text to fit, so any extra words reject it.
            if (detectedText.length() >= 12 && detectedText.length() <= 14) {
                Pattern idNumberPattern = Pattern.compile(idNumberRegex);
                Matcher isIdNumberMatch = idNumberPattern.matcher(detectedText);
                if (isIdNumberMatch.matches()) {
                    if (detection.getBoundingBox().top > target.top && detection.getBoundingBox().bottom < target.bottom) {
                        Log.d(logTag, detection.getBoundingBox().left + " --- " + detection.getBoundingBox().top + " --- " + capturedBitmap.getHeight());
                        return true;
                    }
                }
            }
        } else {
            // The back pattern needs at least 15 characters, hence the length test.
            if (detectedText.length() > 14) {
                Pattern idNumberPattern = Pattern.compile(backIdRegex);
                Matcher isIdNumberMatch = idNumberPattern.matcher(detectedText);
                if (isIdNumberMatch.matches()) {
                    if (detection.getBoundingBox().top > target.top && detection.getBoundingBox().bottom < target.bottom) {
                        Log.d(logTag, detection.getBoundingBox().left + " --- " + detection.getBoundingBox().top);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // readIntentExtras must set idType and autoCapture before startCamera and updateUi; a null
        // idType stops here after its error is shown. Without the permissions, the request uses
        // code 10, which onRequestPermissionsResult handles.
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityMykadOcr);

        overlay = findViewById(IdRes.overlay);
        cameraView = (CameraView) findViewById(IdRes.cameraView);

        if (KycApi.hasPermissions(context, requiredPermissions)) {
            readIntentExtras();
            if (idType == null) return;
            startCamera();
            updateUi();
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Repeats the onCreate startup once the user has answered the request.
        if (requestCode == 10) {
            try {
                if (KycApi.hasPermissions(context, requiredPermissions)) {
                    readIntentExtras();
                    if (idType == null) return;
                    startCamera();
                    updateUi();
                } else {
                    showError("Missing Camera & Record Audio Permissions");
                }
            } catch(Exception ex) {
                ex.printStackTrace();
                showError("Failed getting permissions, please try again");
            }
        }
    }

    /**
     * Static helpers that the callbacks use to finish with a result, or to show an error, on the
     * activity passed in.
     */
    public static void postBothSidesUploadResult(MyKadOcr activity, String result) { activity.finishWithResult(result); }
    public static void postFrontError(MyKadOcr activity, String error) { activity.showError(error); }
    public static void postSingleResult(MyKadOcr activity, String result) { activity.finishWithResult(result); }
    public static void postFrontOnlyResult(MyKadOcr activity, String result) { activity.finishWithResult(result); }
    public static void postBothSidesResult(MyKadOcr activity, String result) { activity.finishWithResult(result); }
    public static void postBackError(MyKadOcr activity, String error) { activity.showError(error);}

}
