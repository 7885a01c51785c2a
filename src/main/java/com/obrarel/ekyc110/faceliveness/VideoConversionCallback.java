/*
 * Receives the outcome of the frame-to-video conversion started by encodeVideoFrames. It records
 * whether the conversion succeeded, hides the loading indicator, logs the elapsed time, and then
 * passes the recording on to processVideoResult for upload.
 */
package com.obrarel.ekyc110.faceliveness;

import kyc.ConversionCallback;

import android.util.Log;

import com.otaliastudios.cameraview.VideoResult;

public class VideoConversionCallback implements ConversionCallback {
    private final FaceLivenessMatchingAuto activity;
    private final long startTimeMillis;
    private final VideoResult video;

    public VideoConversionCallback(FaceLivenessMatchingAuto activity, long startTimeMillis, VideoResult videoResult) {
        this.activity = activity;
        this.startTimeMillis = startTimeMillis;
        this.video = videoResult;
    }

    @Override
    public void onComplete(String response) {
        // Only the exact response "success" counts as success. Any other text is logged, and
        // processVideoResult then falls back to the original recording.
        FaceLivenessMatchingAuto.setConversionSuccess(activity, response.equals("success"));
        activity.hideLoading();
        if(!response.equals("success")){
            Log.e("faceImage", response);
        }

        Log.d("faceImage", "Elapsed time: " + (System.currentTimeMillis()-startTimeMillis));
        FaceLivenessMatchingAuto.runProcessVideoResult(activity, video);
    }
}
