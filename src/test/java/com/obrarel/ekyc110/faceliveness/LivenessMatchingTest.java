/*
 * Robolectric tests that drive the automatic and HMS liveness-matching screens through Host and
 * check both the JSON left in ResultStore and the requests the EkycServer recorded. Each test
 * calls run one or more times, and each call replaces the server with a fresh one for session "s1"
 * and a single sample image. Passive runs are expected to finish with RESULT_OK, a recorded video
 * and a liveness/match upload. With ACTIVATE_ACTIVE_LIVENESS set, a neutral face is expected to
 * give Host.NO_RESULT within a short timeout and no upload, while a smiling face completes the
 * flow.
 */
package com.obrarel.ekyc110.faceliveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.ResultStore;
import ekycserver.EkycServer;
import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivenessMatchingTest {
    /**
     * Replaced on every run, so an assertion after a second run sees only that run's requests.
     */
    private EkycServer server;

    /**
     * Extras are passed as "KEY=value" strings; the tests expect Host.NO_RESULT when the screen
     * has not finished within timeout milliseconds.
     */
    private int run(Class<? extends Activity> screen, String image, long timeout, String... extras) throws Exception {
        server = Host.setUp("s1", image);
        return new Host().run(screen, timeout, extras);
    }

    /**
     * Parses the string most recently stored in ResultStore as a JSON object.
     */
    private static JsonObject result() {
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    @Test
    public void autoPassiveUploadsTheConvertedVideoAndAnswersBothResults() throws Exception {
        assertEquals(Activity.RESULT_OK, run(FaceLivenessMatchingAuto.class, "samples/face.png", Host.BOUND, "EXPORT_FACE=true"));
        JsonObject result = result();
        assertTrue(result.getAsJsonObject("matchingResult").getAsJsonObject("data").get("faceIsMatch").getAsBoolean());
        File video = new File(result.getAsJsonObject("livenessResult").get("videoPath").getAsString());
        assertEquals("video_converted.mp4", video.getName());
        // Bytes 4 to 7 of an MP4 file hold the "ftyp" box type, so this checks that the converted
        // file really is an MP4 container.
        assertEquals("ftyp", new String(Files.readAllBytes(video.toPath()), 4, 4, "US-ASCII"));
        assertEquals("liveness/match", server.last().path);
        assertEquals("true", server.last().fields.get("exportFace"));
        assertEquals("true", server.last().fields.get("convertedVideo"));
    }

    @Test
    public void autoActiveCountsOnlyAfterTheGesture() throws Exception {
        // A neutral face with active liveness on waits for the gesture, so 6 s pass without a
        // result and with nothing sent.
        assertEquals(Host.NO_RESULT, run(FaceLivenessMatchingAuto.class, "samples/face.png", 6_000,
                "ACTIVATE_ACTIVE_LIVENESS=true"));
        assertEquals(0, server.received.size());
        // The same flow with a smiling image completes, which shows that only the gesture unlocked
        // it.
        assertEquals(Activity.RESULT_OK, run(FaceLivenessMatchingAuto.class, "samples/face_smile.png", Host.BOUND,
                "ACTIVATE_ACTIVE_LIVENESS=true"));
        assertTrue(result().has("livenessResult"));
    }

    @Test
    public void hmsPassiveRecordsAndActiveAwaitsTheGesture() throws Exception {
        assertEquals(Activity.RESULT_OK, run(FaceLivenessMatchingHMS.class, "samples/face.png", Host.BOUND));
        assertTrue(result().getAsJsonObject("livenessResult").get("videoPath").getAsString().endsWith(".mp4"));
        assertEquals(Host.NO_RESULT, run(FaceLivenessMatchingHMS.class, "samples/face.png", 6_000,
                "ACTIVATE_ACTIVE_LIVENESS=true"));
        assertEquals("the gesture is awaited", 0, server.received.size());
    }

    @Test
    public void withoutAFaceNothingIsRecordedOrSent() throws Exception {
        assertEquals(Host.NO_RESULT, run(FaceLivenessMatchingAuto.class, "samples/empty.png", 5_000));
        assertEquals(0, server.received.size());
        // File.length returns 0 for a missing file, so this passes whether video.mp4 was never
        // created or is empty.
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "video.mp4").length() == 0);
    }
}
