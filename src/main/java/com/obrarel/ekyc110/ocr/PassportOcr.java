/*
 * Captures a passport picture and uploads it through KycApi.client as a single FRONT side, then
 * finishes with the response. When Huawei Mobile Services report success, the picture is uploaded
 * directly. Otherwise initPassportRecognizers builds ML Kit detectors, and each capture goes to a
 * DetectTask thread that uploads only if the face detector finds a face. Both paths store the
 * bitmap in bitmapHolder before calling recognizePassport, and DetectTask reaches the detector and
 * error reporting through the static helpers at the end.
 */
package com.obrarel.ekyc110.ocr;

import base.OcrActivity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import core.DrawableRes;
import core.IdRes;
import core.LayoutRes;
import core.StringRes;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognizerOptions;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import kyc.BitmapProcessor;
import kyc.KycApi;
import app.upload.OcrCallback;
import util.BitmapHolder;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.otaliastudios.cameraview.PictureResult;

public class PassportOcr extends OcrActivity {
    /**
     * Both detectors are built only when HMS is unavailable; passportRecognizer is the face
     * detector that DetectTask runs.
     */
    public TextRecognizer passportDetector;
    public FaceDetector passportRecognizer;

    public boolean processing = false;
    public boolean exportFace;
    public String idType;
    public final String[] requiredPermissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /**
     * Holds the bitmap chosen for upload; set by onCapturedBitmap on the HMS path and by
     * DetectTask otherwise.
     */
    public BitmapHolder bitmapHolder = new BitmapHolder();


    @Override
    public void onCameraImage(PictureResult image) {
        image.toBitmap(bitmap -> {
           onCapturedBitmap(bitmap);
        });
    }

    @Override
    public void updateUi() {
        super.updateUi();

        // EXPORT_FACE and ID_TYPE are read here, so they are known before any upload. A missing
        // ID_TYPE shows an error, but the method continues.
        instructionText.setText(getString(StringRes.scanPassport));
        frameGuide.setImageResource(DrawableRes.passportFrame);

        Intent intent = this.getIntent();
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        idType = intent.getStringExtra("ID_TYPE");
        if (idType == null) {
            showError("Missing Parameter");
        }
    }

    /**
     * Scans passport info
     * @param bitmap   Bitmap of front
     */
    public void recognizePassport(Bitmap bitmap) {
        // Called from onCapturedBitmap on the HMS path and from DetectTask's worker thread
        // otherwise. It crops the bitmap to KycApi.cropArea and sends it as side FRONT; the result
        // goes to postResult and errors to postError.
        if (!KycApi.client.isReady()) {
            showError(getResources().getString(StringRes.notReady));
            return;
        }

        processing = true;
        showProcessingLoading();
        BitmapProcessor processor = new BitmapProcessor();
        Bitmap cropped = processor.crop(KycApi.cropArea, bitmap);

        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                String result = (String) response;
                postResult(PassportOcr.this, result);
            }

            @Override
            public void onError(Exception e) {
                postError(PassportOcr.this, e.getMessage());
            }
        };

        try {
            KycApi.client.uploadSingleSide(cropped, "FRONT", exportFace, idType, getRequestParams()).setCallback(callback).execute();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    private void showProcessingLoading() {
        showLoading("", getString(StringRes.processingPassport));
    }

    public final void onCapturedBitmap(Bitmap bitmap) {
        // When HMS is available, local passport detection is skipped.
        boolean isHMSCore = HuaweiApiAvailability.getInstance().
                                        isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS;

        if (isHMSCore) {
            bitmapHolder.set(bitmap);
            recognizePassport(bitmapHolder.get());
        }
        else {
            // Rotation 0 is passed, so the detector reads the bitmap as it is.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            Runnable task = new DetectTask(this, image, bitmap);
            new Thread(task).start();
        }
    }

    public final void initPassportRecognizers() {
        boolean isHMSCore = HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS;

        // On HMS devices the detectors stay null; onCapturedBitmap makes the same check and skips
        // DetectTask there.
        if (isHMSCore) return;

        passportDetector = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

        FaceDetectorOptions recognitionSettings = new FaceDetectorOptions.Builder()
                .setPerformanceMode(1)
                .setClassificationMode(2)
                .build();


        passportRecognizer = FaceDetection.getClient(recognitionSettings);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.passportMode = true;
        setContentView(LayoutRes.activityPassportOcr);

        overlay = findViewById(IdRes.overlay);
        cameraView = findViewById(IdRes.cameraView);

        startCamera();
        updateUi();
        initPassportRecognizers();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the camera and UI once the camera and audio permissions are granted for request
        // code 10.
        if (requestCode == 10) {
            try {
                if (KycApi.hasPermissions(context, requiredPermissions)) {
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
     * Accessors and error routes used by DetectTask, which runs outside the activity.
     */
    public static FaceDetector getPassportRecognizer(PassportOcr passportOcr) { return passportOcr.passportRecognizer; }
    public static void postResult(PassportOcr activity, String result) { activity.finishWithResult(result); }
    public static void postError(PassportOcr activity, String error) { activity.showError(error); }
    public static void postDetectionError(PassportOcr activity, String error) { activity.showError(error);}
    public static String getLogTag(PassportOcr activity){ return activity.logTag; }
    public static void postTaskError(PassportOcr activity, String error) { activity.showError(error); }



}
