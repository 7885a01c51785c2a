/*
 * Runs the FaceLiveness screen on the test Host with one sample picture and checks its result and
 * upload. The face detection path is chosen through the hms.available system property, which run()
 * sets only for that run and clears in finally. Other tests check the result encrypted for a
 * freshly made server key, that faces out of place produce neither a result nor an upload, and the
 * box comparisons called directly.
 */
package com.obrarel.ekyc110.faceliveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Base64;

import crypto.CryptoConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.ResultStore;
import ekycserver.EkycServer;
import host.Host;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceLivenessTest {
    private static final String IV = "MDEyMzQ1Njc4OTAx";
    private EkycServer server;

    /**
     * timeout bounds how long the Host waits. The out-of-place test passes 5_000 because no result
     * is expected there.
     */
    private int run(String image, boolean hms, long timeout, String... extras) throws Exception {
        server = Host.setUp("s8", image);
        System.setProperty("hms.available", String.valueOf(hms));
        try {
            return new Host().run(FaceLiveness.class, timeout, extras);
        } finally {
            System.clearProperty("hms.available");
        }
    }

    private static JsonObject result() {
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    @Test
    public void mlKitPathRecordsAndUploadsAFaceInPosition() throws Exception {
        assertEquals(Activity.RESULT_OK, run("samples/face.png", false, Host.BOUND));
        // The result names a file ending in video.mp4, and the upload went to the liveness path.
        assertTrue(result().get("videoPath").getAsString().endsWith("video.mp4"));
        assertEquals("liveness", server.last().path);
    }

    @Test
    public void hmsPathRecordsAndUploadsAFaceInPosition() throws Exception {
        assertEquals(Activity.RESULT_OK, run("samples/face.png", true, Host.BOUND));
        assertTrue(result().getAsJsonObject("data").get("livenessDetected").getAsBoolean());
    }

    @Test
    public void theResultIsEncryptedForTheServerWhenAsked() throws Exception {
        // A 2048-bit RSA pair is made here so the test holds the private key. Its public key,
        // Base64 without line breaks, is configured with key id k1 and OAEP SHA-256 padding.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();
        CryptoConfig.configure("s8", Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP), IV, "k1",
                "RSA", "OAEPWithSHA-256AndMGF1Padding");
        try {
            assertEquals(Activity.RESULT_OK, run("samples/face.png", false, Host.BOUND, "IF_ENCRYPTION=true"));
        } finally {
            // Clearing the configuration in finally keeps the key from reaching later tests.
            CryptoConfig.configure(null, null, null, null, null, null);
        }
        JsonObject answer = result();
        assertEquals("s8", answer.get("sessionId").getAsString());
        // The answer has three dot-separated parts: the key id, the AES key wrapped with RSA-OAEP,
        // and the AES/GCM ciphertext with a 128-bit tag under the configured IV. Unwrapping and
        // decrypting them must give JSON with videoPath.
        String[] parts = answer.get("encryptedResult").getAsString().split("\\.");
        assertEquals("k1", parts[0]);
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        unwrap.init(Cipher.DECRYPT_MODE, server.getPrivate());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrap.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "AES"),
                new GCMParameterSpec(128, Base64.decode(IV, Base64.NO_WRAP)));
        String plain = new String(cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        assertTrue(JsonParser.parseString(plain).getAsJsonObject().has("videoPath"));
    }

    @Test
    public void faceOutOfPlaceIsNeverRecordedOnEitherPath() throws Exception {
        // Each picture gets a 5-second bound and must end with no result and no request. Only
        // face_far uses the HMS path, so both paths are tried.
        for (String image : new String[] {"samples/empty.png", "samples/face_far.png", "samples/face_turned.png"}) {
            assertEquals(Host.NO_RESULT, run(image, image.contains("far"), 5_000));
            assertEquals(image, 0, server.received.size());
        }
    }

    @Test
    public void boxRules() throws Exception {
        Host.setUp("s8");
        // The activity is only created, not set up, since isInside and compareSize are checked on
        // plain rectangles.
        FaceLiveness screen = Robolectric.buildActivity(FaceLiveness.class).get();
        Rect box = new Rect(10, 10, 100, 100);
        // A rectangle equal to the box counts as inside, edges included. One starting left of the
        // box does not.
        assertTrue(screen.isInside(new Rect(10, 10, 100, 100), box));
        assertTrue(!screen.isInside(new Rect(5, 20, 50, 50), box));
        // The box is 90x90. A 50x50 rectangle gives 0, one 120 wide but 50 tall gives 1, and
        // 120x120 gives 2.
        assertEquals(0, screen.compareSize(new Rect(0, 0, 50, 50), box));
        assertEquals(1, screen.compareSize(new Rect(0, 0, 120, 50), box));
        assertEquals(2, screen.compareSize(new Rect(0, 0, 120, 120), box));
    }
}
