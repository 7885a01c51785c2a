/*
 * Tests for the manual face screens: FaceLivenessMatching, the FaceLivenessDisplay review screen,
 * FaceMatch and FaceMatchDisplay. run sets up a server for the given session with the sample face
 * and drives the screen through the shared Host. review places a recording result where
 * FaceLivenessDisplay reads it, and it is called before each display activity is built. Tests that
 * click a check or verify button directly route AsyncTask work through
 * ShadowPausedAsyncTask.overrideExecutor(Runnable::run), so each upload runs during the click.
 * After that, server.received and ResultStore can be asserted straight away.
 */
package com.obrarel.ekyc110.faceliveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.facetrack.FaceMatch;
import com.obrarel.ekyc110.facetrack.FaceMatchDisplay;
import com.otaliastudios.cameraview.StandInResults;
import com.otaliastudios.cameraview.controls.Facing;

import core.ResultStore;
import ekycserver.EkycServer;
import host.Host;

import java.io.File;

import kyc.KycApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualScreensTest {
    private EkycServer server;
    /**
     * Shared across run calls in one test; livenessMatchingBackCancels sets backOn before running
     * so Host presses back on that named screen.
     */
    private Host host = new Host();

    /**
     * session may be null; withoutASessionNothingIsUploaded relies on this to start FaceMatch with
     * no session.
     */
    private int run(Class<? extends Activity> screen, String session, String... extras) throws Exception {
        server = Host.setUp(session, "samples/face.png");
        return host.run(screen, Host.BOUND, extras);
    }

    private static JsonObject result() {
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    /**
     * Gives FaceLivenessDisplay a 480x640 front-facing video result for file. It is called again
     * before every new display activity.
     */
    private static void review(String file) {
        FaceLivenessDisplay.setRecordingResult(StandInResults.video(new File(file), 480, 640, Facing.FRONT, true, 0));
    }

    @Test
    public void livenessMatchingRecordsAfterTheCountdownAndUploads() throws Exception {
        assertEquals(Activity.RESULT_OK, run(FaceLivenessMatching.class, "s9", "EXPORT_FACE=true"));
        assertTrue(result().getAsJsonObject("livenessResult").get("videoPath").getAsString().endsWith("video.mp4"));
        assertEquals("liveness/match", server.last().path);
        assertEquals("true", server.last().fields.get("exportFace"));
    }

    @Test
    public void livenessMatchingBackCancels() throws Exception {
        host.backOn = "FaceLivenessMatching";
        assertEquals(Activity.RESULT_CANCELED, run(FaceLivenessMatching.class, "s9"));
        assertEquals(0, server.received.size());
    }

    @Test
    public void displayChecksTheRecordingItWasGiven() throws Exception {
        review("samples/recording.mp4");
        assertEquals(Activity.RESULT_OK, run(FaceLivenessDisplay.class, "s9"));
        // The answer reports the recording's absolute path, not the relative path it was given.
        assertEquals(new File("samples/recording.mp4").getAbsolutePath(), result().get("videoPath").getAsString());
        assertEquals("liveness", server.last().path);

        // The user leaves before the answer arrives: it still names the recording.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Clearing the stored result means the assertion below can only pass on the answer written
        // by this second upload.
        ResultStore.setResult(null);
        review("samples/recording.mp4");
        ActivityController<FaceLivenessDisplay> left = Robolectric.buildActivity(FaceLivenessDisplay.class).setup();
        left.get().findViewById(R.id.checkButton).performClick();
        // The activity is torn down before the main looper is idled, so the answer is delivered
        // only after the screen is gone.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new File("samples/recording.mp4").getAbsolutePath(), result().get("videoPath").getAsString());
    }

    @Test
    public void displayRetryAndBackCancel() throws Exception {
        Host.setUp("s9");
        review("samples/recording.mp4");
        FaceLivenessDisplay display = Robolectric.buildActivity(FaceLivenessDisplay.class).setup().get();
        // Back opens a confirmation dialog instead of finishing, which the next assertion checks.
        display.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Back asks first", display.isFinishing());
        // Confirming the dialog is what finishes the screen with STATUS "CANCELLED" in its result
        // intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", shadowOf(display).getResultIntent().getStringExtra("STATUS"));

        review("samples/recording.mp4");
        display = Robolectric.buildActivity(FaceLivenessDisplay.class).setup().get();
        // Retry finishes at once with RESULT_CANCELED and no dialog.
        display.findViewById(R.id.retryButton).performClick();
        assertTrue(display.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(display).getResultCode());
    }

    @Test
    public void faceMatchSubmitsTheSelfieItShows() throws Exception {
        assertEquals(Activity.RESULT_OK, run(FaceMatch.class, "s9"));
        assertTrue(result().getAsJsonObject("data").get("faceIsMatch").getAsBoolean());
        assertEquals("facematch", server.last().path);
        // FaceMatch is expected to save the selfie as selfie.jpg in the app's external Pictures
        // directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir("Pictures"), "selfie.jpg").exists());
    }

    @Test
    public void withoutASessionNothingIsUploaded() throws Exception {
        // With a null session FaceMatch ends with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, run(FaceMatch.class, null));
        // Each upload is sent before the tap returns, so one that went out is counted below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        review("samples/recording.mp4");
        Robolectric.buildActivity(FaceLivenessDisplay.class).setup().get().findViewById(R.id.checkButton).performClick();
        // FaceMatchDisplay verifies the static KycApi.capturedImage, so a blank 40x40 bitmap is
        // enough for the tap to try an upload.
        KycApi.capturedImage = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Robolectric.buildActivity(FaceMatchDisplay.class).setup().get().findViewById(R.id.button_verify).performClick();
        // The count covers all three screens started without a session, so zero means none of them
        // sent anything.
        assertEquals(0, server.received.size());
    }
}
