/*
 * Reviews the face image that FaceMatch left in KycApi.capturedImage and lets the user discard it
 * or submit it for checking. Verify sends the image with the request parameters through
 * KycApi.client and shows a loading state until the callback either finishes with the response
 * text or shows its error. Cancel clears the shared image and returns RESULT_CANCELED.
 */
package com.obrarel.ekyc110.facetrack;

import core.StringRes;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import base.BaseActivity;
import app.upload.OcrCallback;
import kyc.KycApi;
import core.IdRes;
import core.LayoutRes;

public class FaceMatchDisplay extends BaseActivity {

    public ImageView imageView;
    public Button cancelButton;
    public Button verifyButton;

    public static void showResult(FaceMatchDisplay activity, String result) {
        activity.finishWithResult(result);
    }

    public static void showError(FaceMatchDisplay activity, String error) {
        activity.showFailure(error);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_face_match_display);
        rootView = (View) findViewById(IdRes.container_display);
        initViews();
    }


    public void cancelAndFinish() {

        // The result carries no intent, and FaceMatch reacts only to RESULT_OK or a STATUS of
        // ERROR, so this sends the user back to retake the picture.
        KycApi.capturedImage = null;
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onCancelClicked(View view) {

        cancelAndFinish();
    }


    private void onVerifyClicked(View view) {

        Log.e(logTag, "CALLING ACME KYC CHECKING");
        verifyFace();
    }


    public void verifyFace() {
        // The session is checked before the loading indicator appears, so this early return leaves
        // nothing on screen.
        if (!KycApi.client.hasSession()) {
            showFailure(getResources().getString(StringRes.session_invalid));
            return;
        }

        showLoading("", getString(StringRes.uploadingMessage));

        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object response) {
                hideLoading();
                // The client's response for this request is cast to String, and any other type
                // throws ClassCastException here.
                String result = (String) response;
                FaceMatchDisplay.showResult(FaceMatchDisplay.this, result);
            }

            @Override
            public void onError(Exception e) {
                hideLoading();
                FaceMatchDisplay.showError(FaceMatchDisplay.this, e.getMessage());
            }
        };


        // Exceptions thrown directly by submit, setCallback or execute are shown here, while
        // errors reported through the callback go to onError instead.
        try {

            KycApi.client.submit(KycApi.capturedImage, this.getRequestParams()).setCallback(callback).execute();

        } catch (Exception e) {
            showFailure(e.getMessage());
        }
    }


    public void initViews() {

        setSupportActionBar((Toolbar) findViewById(IdRes.toolbar));
        setTitle(StringRes.title);
        imageView = (ImageView) findViewById(IdRes.image_view);
        // Shows the bitmap that FaceMatch stored before it started this activity.
        imageView.setImageBitmap(KycApi.capturedImage);

        cancelButton = (Button) findViewById(IdRes.button_cancel);
        cancelButton.setOnClickListener(view -> {

            onCancelClicked(view);
        });

        verifyButton = (Button) findViewById(IdRes.button_verify);
        verifyButton.setOnClickListener(view -> {

            onVerifyClicked(view);
        });
    }


}
