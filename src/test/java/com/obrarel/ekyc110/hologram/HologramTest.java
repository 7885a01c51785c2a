/*
 * Tests for the Hologram screen, which scores three detector features while it records. The first
 * test runs the whole screen on a sample image and expects a non-empty video plus positive scores.
 * The other tests build the activity directly and call processFrame with a replaced detector to
 * pin down the scoring rules. Frames before recording is set are ignored, each score keeps its
 * highest value and is stored as a percentage, and the back button cancels.
 */
package com.obrarel.ekyc110.hologram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.R;
import com.otaliastudios.cameraview.frame.StandInFrames;

import core.ResultStore;
import detection.Detector;
import host.Host;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HologramTest {
    @Test
    public void recordingScoresTheThreeFeatures() throws Exception {
        // ResultStore is cleared after setup, so the result read below can only come from this
        // run.
        Host.setUp("s11", "samples/hologram.png");
        ResultStore.setResult(null);
        Host host = new Host();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), Hologram.class));
        assertEquals(Activity.RESULT_OK, host.drive(Host.BOUND));
        JsonObject data = JsonParser.parseString(ResultStore.getResult()).getAsJsonObject().getAsJsonObject("data");
        assertTrue(new File(data.get("videoPath").getAsString()).length() > 0);
        assertTrue(data.get("hibiscusConfidence").getAsFloat() > 0);
        assertTrue(data.get("lineConfidence").getAsFloat() > 0);
        // Confidences are stored as percentages, as the next test shows with 0.5 becoming 50.
        assertTrue(data.get("mapConfidence").getAsFloat() > 30);
    }

    @Test
    public void theBestScoreDuringRecordingIsKept() throws Exception {
        Host.setUp("s11");
        Hologram hologram = Robolectric.buildActivity(Hologram.class).setup().get();
        // A one-element array lets the detector lambda see the score changed between frames.
        float[] next = {0.5f};
        hologram.detector = bitmap -> Collections.singletonList(new Detector.Recognition("Map", next[0]));
        // A 4x4 NV21 frame needs 16 luma bytes plus half as many chroma bytes, 24 in all.
        byte[] nv21 = new byte[4 * 4 * 3 / 2];
        hologram.processFrame(StandInFrames.frame(nv21, 4, 4, 0, 0));
        assertEquals("frames before recording count for nothing", 0f, hologram.mapConfidence, 0f);
        hologram.recording = true;
        hologram.processFrame(StandInFrames.frame(nv21, 4, 4, 0, 0));
        next[0] = 0.2f;
        hologram.processFrame(StandInFrames.frame(nv21, 4, 4, 0, 0));
        // The frames scored 0.5 and then 0.2; the later, lower score leaves the kept maximum at
        // 50.
        assertEquals(50f, hologram.mapConfidence, 0.01f);
        // The detector only ever reports "Map", so the line score stays untouched.
        assertEquals(0f, hologram.lineConfidence, 0f);
    }

    @Test
    public void backExits() throws Exception {
        Host.setUp("s11");
        Hologram hologram = Robolectric.buildActivity(Hologram.class).setup().get();
        // The back button finishes the screen with STATUS "CANCELLED" in its result intent.
        hologram.findViewById(R.id.back_button).performClick();
        assertTrue(hologram.isFinishing());
        assertEquals("CANCELLED", shadowOf(hologram).getResultIntent().getStringExtra("STATUS"));
    }
}
