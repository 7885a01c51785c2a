/*
 * Sends multipart and JSON requests to a local KYC server, then checks what the server received
 * and what reached the callback. setUp starts the server at the kyc_base_url resource and
 * initialises the KYC API with a session. run() attaches a callback that stores either the answer
 * or the exception in fields, executes the request, and idles the main looper until one of them is
 * set. data() then expects a string answer with status success. The fields persist across run()
 * calls in a test, so a test that runs twice clears success first.
 */
package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.R;

import ekycserver.EkycServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kyc.KycApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultipartRequestTest {
    private EkycServer server;
    private Object success;
    private Exception error;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = EkycServer.start(app.getString(R.string.kyc_base_url));
        KycApi.init(app, "session-1");
    }

    private void run(MultipartRequest request) throws InterruptedException {
        request.setCallback(new OcrCallback() {
            @Override
            public void onSuccess(Object response) {
                // A null answer is stored as the string "null" so the wait loop, which stops on a
                // non-null field, still ends.
                success = response == null ? "null" : response;
            }

            @Override
            public void onError(Exception e) {
                error = e;
            }
        }).execute();
        // The answer reaches the callback through the main looper; the bound is far above any upload's time.
        for (long end = System.currentTimeMillis() + 600_000; success == null && error == null
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private JsonObject data() {
        // An error or a non-string answer fails here, with the error in the message, before any
        // parsing.
        assertTrue("expected a success, got " + error, error == null && success instanceof String);
        JsonObject answer = JsonParser.parseString((String) success).getAsJsonObject();
        assertEquals("success", answer.get("status").getAsString());
        return answer.getAsJsonObject("data");
    }

    private static Bitmap image(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static File video(byte[] bytes) throws Exception {
        File file = File.createTempFile("video", ".mp4");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void formFieldsArriveAsUtf8Parts() throws Exception {
        Map<String, String> fields = new HashMap<>();
        fields.put("sessionId", "session-1");
        fields.put("name", "Zoë");
        run(new MultipartRequest().setUrl(RuntimeEnvironment.getApplication().getString(R.string.kyc_base_url) + "liveness")
                .expectStringResponse().withFormFields(fields));
        assertEquals("Zoë", server.last().fields.get("name"));
        assertEquals("session-1", JsonParser.parseString((String) success).getAsJsonObject().get("sessionId").getAsString());
    }

    @Test
    public void videosArriveWholeWithTheirFields() throws Exception {
        // The bytes are 3 MiB plus 17, all 7 except a final 9. The odd length and distinct last
        // byte make the byte-for-byte comparison catch any lost or extra tail.
        byte[] bytes = new byte[3 * 1024 * 1024 + 17];
        Arrays.fill(bytes, (byte) 7);
        bytes[bytes.length - 1] = 9;
        File file = video(bytes);
        // The server is expected to receive the file whole as a video/mp4 part, with the
        // convertedVideo field "true".
        run(KycApi.client.verifyVideo(file, false, true, null));
        data();
        assertArrayEquals(bytes, server.last().files.get("videoFile").bytes);
        assertEquals("video/mp4", server.last().files.get("videoFile").contentType);
        assertEquals("true", server.last().fields.get("convertedVideo"));

        // success is cleared so run() waits for the second answer instead of returning at once.
        success = null;
        // Three single-colour frames go with the same file; the server must see a faceImage3 part
        // and the same video bytes again.
        run(KycApi.client.verifyFrames(Arrays.asList(image(Color.RED), image(Color.GREEN), image(Color.BLUE)), file));
        data();
        assertNotNull(server.last().files.get("faceImage3"));
        assertArrayEquals(bytes, server.last().files.get("videoFile").bytes);
    }

    @Test
    public void jsonBodyIsAnsweredAsAJsonObjectWhenAsked() throws Exception {
        // With expectJsonResponse the callback gets a Gson JsonObject rather than a string, and
        // the server reads the first name from a JSON body.
        run(KycApi.client.verifyPassport("A12345678", "ALI", "BIN ABU", "M", "900115", "320630", "MYS", "MYS", "")
                .expectJsonResponse());
        JsonObject answer = (JsonObject) success;
        assertEquals("success", answer.get("response_message").getAsString());
        assertEquals("ALI", server.last().json.get("firstName").getAsString());
    }

    @Test
    public void anHttpErrorAnswerReachesOnErrorOnly() throws Exception {
        // The server fails the next request with status 500. The callback then gets only an
        // HttpException with the message "HTTP error 500", and success stays null.
        server.failNext(500);
        run(KycApi.client.upload(video(new byte[] {1}), null));
        assertEquals(null, success);
        assertTrue(error instanceof HttpException);
        assertEquals("HTTP error 500", error.getMessage());
    }
}
