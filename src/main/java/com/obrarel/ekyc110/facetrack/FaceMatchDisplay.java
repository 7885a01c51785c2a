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
import res.Ids;
import res.Layouts;

public class FaceMatchDisplay extends BaseActivity {

    public ImageView imageView;
    public Button cancelButton;
    public Button verifyButton;

    public static void showResult(FaceMatchDisplay activity, String result) {
        activity.showSuccess(result);
    }

    public static void showError(FaceMatchDisplay activity, String error) {
        activity.showFailure(error);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_face_match_display);
        rootView = (View) findViewById(Ids.container_display);
        initViews();
    }


    /**
     * Clears the shared image so a cancelled capture cannot be shown or submitted later, and
     * returns RESULT_CANCELED with no data, which FaceMatch treats as a silent retry.
     */
    public void cancelAndFinish() {

        KycApi.capturedImage = null;
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void onCancelClicked(View view) {

        cancelAndFinish();
    }


    private void onVerifyClicked(View view) {

        Log.e(TAG, "CALLING ACME KYC CHECKING");
        verifyFace();
    }


    public void verifyFace() {
        if (!KycApi.api.isSessionValid()) {
            showFailure(getResources().getString(StringRes.sessionInvalid));
        }

        showProgress("", getString(StringRes.verifying));

        // Both callbacks hide the progress shown above; onSuccess expects the response to be a
        // String, and the cast throws for any other type.
        OcrCallback callback = new OcrCallback() {
            @Override
            public void onSuccess(Object response) {
                hideProgress();
                String result = (String) response;
                FaceMatchDisplay.showResult(FaceMatchDisplay.this, result);
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                FaceMatchDisplay.showError(FaceMatchDisplay.this, e.getMessage());
            }
        };


        // Exceptions thrown while building or starting the request are shown as a failure here;
        // the callback never sees them.
        try {

            KycApi.api.submit(KycApi.capturedImage, this.getSessionData()).setCallback(callback).execute();

        } catch (Exception e) {
            showFailure(e.getMessage());
        }
    }


    public void initViews() {

        setSupportActionBar((Toolbar) findViewById(Ids.toolbar));
        setTitle(StringRes.title);
        imageView = (ImageView) findViewById(Ids.image_view);
        // Shows the image FaceMatch stored before launching this screen.
        imageView.setImageBitmap(KycApi.capturedImage);

        cancelButton = (Button) findViewById(Ids.button_cancel);
        cancelButton.setOnClickListener(view -> {

            onCancelClicked(view);
        });

        verifyButton = (Button) findViewById(Ids.button_verify);
        verifyButton.setOnClickListener(view -> {

            onVerifyClicked(view);
        });
    }


}
