/*
 * Shows a front-camera preview for a face capture, turns the taken picture into a bitmap through
 * setupCamera and onPictureTaken, processes it and stores it in the static KycApi.capturedImage,
 * then opens FaceMatchDisplay for review. Request code 4899 links launchDisplay to
 * onActivityResult. A confirmed result is passed straight back to this activity's caller, a
 * reported error is shown, and any other outcome leaves the camera open for another try.
 */
package com.obrarel.ekyc110.facetrack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;

import java.io.File;
import java.util.Objects;

import base.BaseCameraActivity;
import kyc.BitmapProcessor;
import kyc.KycApi;
import core.IdRes;
import core.LayoutRes;

public class FaceMatch extends BaseCameraActivity {

    public Button captureButton;

    public TextView messageText;

    public boolean capturing = false;


    @Override
    public void setupCamera(PictureResult camera) {

        // The conversion is asynchronous, and onPictureTaken runs from its callback with the
        // decoded bitmap.
        camera.toBitmap(byteArray ->
                onPictureTaken(byteArray));
    }


    public void initViews() {
        messageText = (TextView) findViewById(IdRes.text_message);
        captureButton = (Button) findViewById(IdRes.button_capture);
        captureButton.setOnClickListener(view -> {
            onCaptureClicked(view);
        });
    }


    private void onCaptureClicked(View view) {

        startCapture();
    }


    public void launchDisplay() {
        capturing = true;
        Intent intent = new Intent(this, FaceMatchDisplay.class);
        // 4899 must match the check in onActivityResult, or the review screen's answer is ignored.
        startActivityForResult(intent, 4899);
    }

    public final void onPictureTaken(Bitmap image) {

        File destinationFolder = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // FaceMatchDisplay reads this static field rather than an intent extra, so it must be set
        // before launchDisplay runs.
        KycApi.capturedImage = new BitmapProcessor().process(destinationFolder, image);
        launchDisplay();
        hideLoading();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4899) {

            if (resultCode == Activity.RESULT_OK) {

                setResult(Activity.RESULT_OK, data);
                finish();

            } else {

                // A cancel from the review screen carries no intent, so it falls through here and
                // the user stays on the camera to retake the picture.
                if (data != null && data.hasExtra("STATUS") && data.hasExtra("MESSAGE")) {

                    if (Objects.equals(data.getStringExtra("STATUS"), "ERROR")) {

                        this.showFailure(data.getStringExtra("MESSAGE"));
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_face_match);
        rootView = (View) findViewById(IdRes.container_face_match);
        cameraView = (CameraView) findViewById(IdRes.camera);

        // A missing session only shows the failure, and the setup below still runs.
        if (!KycApi.client.hasSession()) {
            showFailure("Invalid session");
        }

        configureCamera();

        cameraView.setFacing(Facing.FRONT);
        initViews();
    }


}
