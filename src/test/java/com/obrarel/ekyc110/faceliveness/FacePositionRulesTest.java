/*
 * Checks how FaceLivenessMatchingAuto judges a face's position and pose, using faces that ML Kit
 * finds in drawn pictures. setUp builds the activity with an empty camera scene and sets a 640x480
 * frame, and tearDown pauses, stops and destroys it. analyse() draws a skin-coloured oval with two
 * dark eye ovals on grey and runs the detector on another thread. It passes the faces and the
 * image to analyzeFrame, and the tests read its return value and the faceInFrame and headDirection
 * fields.
 */
package com.obrarel.ekyc110.faceliveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import camera.ShadowCameraView;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto.FacePosition;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto.HeadDirection;

import host.Host;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The position and pose rules, on faces the detector finds in drawn pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacePositionRulesTest {
    private ActivityController<FaceLivenessMatchingAuto> controller;
    private FaceLivenessMatchingAuto screen;

    @Before
    public void setUp() throws Exception {
        Host.setUp("s1");
        ShadowCameraView.setScene(null);
        controller = Robolectric.buildActivity(FaceLivenessMatchingAuto.class).setup();
        screen = controller.get();
        screen.frameWidth = 640;
        screen.frameHeight = 480;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** A 480x640 picture with one face; eyes moved by (eyeDx, eyeDy), the right eye by eyeTilt more. */
    private FacePosition analyse(float cx, float cy, float rx, float ry, float eyeDx, float eyeDy, float eyeTilt)
            throws Exception {
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 200, 200));
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(224, 172, 140));
        canvas.drawOval(new RectF(cx - rx, cy - ry, cx + rx, cy + ry), paint);
        paint.setColor(Color.rgb(40, 30, 30));
        for (int side = -1; side <= 1; side += 2) {
            // The eyes sit a third of the horizontal radius either side of the centre and a
            // quarter of the vertical radius above it. With cx 240, rx 130 and ry 170 that puts
            // them at x 196.7 and 283.3, y 277.5, before the offsets.
            float ex = cx + side * rx / 3 + eyeDx;
            // eyeTilt moves only the eye at the larger x, which tilts the line between the eyes.
            float ey = cy - ry / 4 + eyeDy + (side > 0 ? eyeTilt : 0);
            canvas.drawOval(new RectF(ex - rx / 7, ey - ry / 10, ex + rx / 7, ey + ry / 10), paint);
        }
        InputImage image = InputImage.fromBitmap(picture, 0);
        // Tasks.await blocks and throws on the main thread, so detection is awaited on a
        // single-thread executor.
        List<?> faces = Executors.newSingleThreadExecutor().submit(() -> Tasks.await(FaceDetection.getClient(
                new FaceDetectorOptions.Builder().build()).process(image))).get();
        return screen.analyzeFrame(faces, image);
    }

    @Test
    public void aCentredFaceCoveringTheInnerBoxIsInPosition() throws Exception {
        // A face with radii 130 by 170 centred in the 480x640 picture is IN_POSITION and sets
        // faceInFrame.
        assertEquals(FacePosition.IN_POSITION, analyse(240, 320, 130, 170, 0, 0, 0));
        assertTrue(screen.faceInFrame);
    }

    @Test
    public void faceSizeAgainstTheBoxes() throws Exception {
        // Radii 200 by 250 are TOO_LARGE and 60 by 80 are TOO_SMALL. A mid-size face centred at x
        // 90 is NOT_IN_POSITION. An empty face list gives NONE even with a null image.
        assertEquals(FacePosition.TOO_LARGE, analyse(240, 320, 200, 250, 0, 0, 0));
        assertEquals(FacePosition.TOO_SMALL, analyse(240, 320, 60, 80, 0, 0, 0));
        assertEquals(FacePosition.NOT_IN_POSITION, analyse(90, 320, 70, 90, 0, 0, 0));
        assertEquals(FacePosition.NONE, screen.analyzeFrame(java.util.Collections.emptyList(), null));
    }

    @Test
    public void headPoseLimits() throws Exception {
        // Eyes moved 45 px right read as RIGHT and leave the face out of frame, and 45 px left as
        // LEFT. Moving them 40 px up reads as UPWARD, while just 20 px down reads as DOWNWARD.
        analyse(240, 320, 130, 170, 45, 0, 0);
        assertFalse(screen.faceInFrame);
        assertEquals(HeadDirection.RIGHT, screen.headDirection);
        analyse(240, 320, 130, 170, -45, 0, 0);
        assertEquals(HeadDirection.LEFT, screen.headDirection);
        analyse(240, 320, 130, 170, 0, -40, 0);
        assertEquals(HeadDirection.UPWARD, screen.headDirection);
        analyse(240, 320, 130, 170, 0, 20, 0);
        assertEquals(HeadDirection.DOWNWARD, screen.headDirection);
        // Dropping one eye by 25 px is enough roll to fail, while a 10 px sideways shift of both
        // eyes stays within the limits.
        analyse(240, 320, 130, 170, 0, 0, 25);
        assertFalse("a rolled head is out of pose", screen.faceInFrame);
        analyse(240, 320, 130, 170, 10, 0, 0);
        assertTrue("small turns stay within the limits", screen.faceInFrame);
    }
}
