/*
 * Tests for the ID OCR screens MyKadOcr and PassportOcr. Each test queues sample images in a fresh
 * server, runs a screen with "KEY=value" extras and checks the JSON in ResultStore and the
 * requests that were made. For ID_TYPE=mykad each side goes to ocr/single, making two requests,
 * while another ID type sends both sides in one ocr/both request. page draws given text onto the
 * passport sample using the recognizer's own dot glyphs, so the OCR reads exactly those values.
 * Further tests cover single-shot and background modes, a missing ID type, an HTTP failure and an
 * SDK with no base URL.
 */
package com.obrarel.ekyc110.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import core.BackgroundResult;
import core.ResultStore;
import ekycserver.EkycServer;
import host.Host;
import kyc.KycApi;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IdScanTest {
    private static final String FRONT = "samples/mykad_front.png";
    private static final String BACK = "samples/mykad_back.png";
    private EkycServer server;
    /**
     * Replaced on every scan; its taps list records the capture-button taps Host made.
     */
    private Host host;

    private int scan(Class<? extends Activity> screen, String... extras) throws Exception {
        host = new Host();
        return host.run(screen, Host.BOUND, extras);
    }

    /** The two sides of a result whose keys are written without quotes. */
    private static JsonObject sides() {
        // Gson's JsonParser.parseString parses leniently, which is what lets the unquoted keys
        // through.
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    private static String side(JsonObject sides, String key) {
        // Reads the side name found under key, then data, then side.
        return sides.getAsJsonObject(key).getAsJsonObject("data").get("side").getAsString();
    }

    @Test
    public void myKadFrontThenBackGivesBothSides() throws Exception {
        server = Host.setUp("s1", FRONT, BACK);
        assertEquals(Activity.RESULT_OK, scan(MyKadOcr.class, "ID_TYPE=mykad"));
        JsonObject sides = sides();
        assertEquals("FRONT", side(sides, "idFront"));
        assertEquals("BACK", side(sides, "idBack"));
        // One request per side, and the back side is sent last.
        assertEquals(2, server.received.size());
        assertEquals("ocr/single", server.last().path);
    }

    @Test
    public void myKadAutoCaptureTakesBothSidesOnTheIcNumber() throws Exception {
        server = Host.setUp("s1", FRONT, BACK);
        assertEquals(Activity.RESULT_OK, scan(MyKadOcr.class, "ID_TYPE=mykad", "AUTO_CAPTURE=true"));
        assertEquals("BACK", side(sides(), "idBack"));
        // Auto capture takes both sides without Host ever tapping a capture button.
        assertEquals("no capture button to tap", 0, host.taps.size());
    }

    @Test
    public void anotherCountrysIdSendsBothSidesInOneRequest() throws Exception {
        server = Host.setUp("s1", FRONT, BACK);
        assertEquals(Activity.RESULT_OK, scan(MyKadOcr.class, "ID_TYPE=idn_id"));
        JsonObject sides = sides();
        assertEquals("FRONT", side(sides, "idFront"));
        assertEquals("BACK", side(sides, "idBack"));
        // Both sides travel together in a single request.
        assertEquals(1, server.received.size());
        assertEquals("ocr/both", server.last().path);
    }

    @Test
    public void singleShotSendsOneSideInTheForegroundOrBackground() throws Exception {
        // Only the back image is queued, matching IS_FRONT=false.
        server = Host.setUp("s1", BACK);
        scan(MyKadOcr.class, "ID_TYPE=mykad", "SINGLE_SHOT=true", "IS_FRONT=false");
        assertEquals("BACK", JsonParser.parseString(ResultStore.getResult()).getAsJsonObject()
                .getAsJsonObject("data").get("side").getAsString());

        // Clearing the stored front result means the wait loop below can only end on this scan's
        // value.
        BackgroundResult.setFront(null);
        scan(MyKadOcr.class, "ID_TYPE=mykad", "SINGLE_SHOT=true", "RUN_IN_BACKGROUND=true");
        // In background mode the screen returns at once with this marker while the scan goes on.
        assertEquals("RUNNING_IN_BACKGROUND", ResultStore.getResult());
        // Polls for up to Host.BOUND milliseconds of uptime, idling the host each round, and stops
        // as soon as a front result arrives.
        for (long end = SystemClock.uptimeMillis() + Host.BOUND; BackgroundResult.getFront() == null
                && SystemClock.uptimeMillis() < end; ) {
            host.idle();
        }
        assertTrue(BackgroundResult.getFront().contains("\"side\":\"FRONT\""));
    }

    /** The sample passport page with other lines printed in the text recognizer's dot-matrix face. */
    private static String page(String... lines) throws Exception {
        byte[] sample = Files.readAllBytes(Paths.get("samples/passport_page.png"));
        Bitmap page = BitmapFactory.decodeByteArray(sample, 0, sample.length).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint();
        // Covers the area from (195,240) to (350,380) with the page colour sampled at (400,200)
        // before the new lines are drawn there.
        paint.setColor(page.getPixel(400, 200));
        canvas.drawRect(195, 240, 350, 380, paint);
        paint.setColor(Color.BLACK);
        for (int line = 0; line < lines.length; line++) {
            for (int i = 0; i < lines[line].length(); i++) {
                // A character missing from CHARS gives index -1 and so an
                // ArrayIndexOutOfBoundsException.
                String glyph = FirebaseVisionTextRecognizer.GLYPHS[FirebaseVisionTextRecognizer.CHARS.indexOf(lines[line].charAt(i))];
                // Each glyph is 35 cells, 5 wide and 7 high, with '#' marking a dot that is drawn
                // as a 3x3 pixel square.
                for (int dot = 0; dot < 35; dot++) {
                    if (glyph.charAt(dot) == '#') {
                        // For example, dot 7 of the third character on the first line is column 2,
                        // row 1, so x = 200+36+6 = 242 and y = 250+3 = 253. Glyphs are 15 px wide
                        // at an 18 px pitch, so 8 characters end at x = 341, inside the blanked
                        // area.
                        int x = 200 + i * 18 + dot % 5 * 3;
                        int y = 250 + line * 50 + dot / 5 * 3;
                        canvas.drawRect(x, y, x + 3, y + 3, paint);
                    }
                }
            }
        }
        // The temporary PNG's path is returned so it can be queued in Host.setUp like any sample
        // image.
        File file = File.createTempFile("page", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void passportPageIsUploadedOnlyWithAFaceOnIt() throws Exception {
        // The three drawn lines give the passport number, birth date and expiry date values that
        // are checked below.
        server = Host.setUp("s1", page("98765432", "850720", "290101"));
        scan(PassportOcr.class, "ID_TYPE=passport");
        JsonObject data = JsonParser.parseString(ResultStore.getResult()).getAsJsonObject().getAsJsonObject("data");
        assertEquals("98765432", data.get("passportNumber").getAsString());
        assertEquals("850720", data.getAsJsonObject("birthDate").get("originalString").getAsString());
        assertTrue(data.get("validCheckDigits").getAsBoolean());

        // A page without a face ends with a detection error and no request at all.
        server = Host.setUp("s1", "samples/passport_no_face.png");
        scan(PassportOcr.class, "ID_TYPE=passport");
        assertTrue(ResultStore.getResult().contains("Passport detection error"));
        assertEquals(0, server.received.size());
    }

    @Test
    public void missingIdTypeAnswersMissingParameter() throws Exception {
        server = Host.setUp("s1", FRONT);
        // With no ID_TYPE the screen still finishes with RESULT_OK, carrying a "Missing Parameter"
        // message.
        assertEquals(Activity.RESULT_OK, scan(MyKadOcr.class));
        assertEquals("Missing Parameter", JsonParser.parseString(ResultStore.getResult()).getAsJsonObject()
                .get("message").getAsString());
    }

    @Test
    public void failedUploadEndsWithItsError() throws Exception {
        server = Host.setUp("s1", FRONT);
        // The next request the server receives fails with status 500, and that status appears in
        // the result message.
        server.failNext(500);
        scan(MyKadOcr.class, "ID_TYPE=mykad", "SINGLE_SHOT=true");
        assertEquals("HTTP error 500", JsonParser.parseString(ResultStore.getResult()).getAsJsonObject()
                .get("message").getAsString());
    }

    @Test
    public void notReadySdkStopsBeforeUploading() throws Exception {
        server = Host.setUp("s1", FRONT);
        // Nulling the private baseUrl on KycApi.client by reflection makes the SDK report not
        // ready before any request is sent.
        Field baseUrl = KycApi.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(KycApi.client, null);
        scan(MyKadOcr.class, "ID_TYPE=mykad", "SINGLE_SHOT=true");
        assertTrue(ResultStore.getResult().contains("not ready"));
        assertEquals(0, server.received.size());
    }
}
