/*
 * Runs the whole Ekyc flow on the test Host with sample images and checks the merged result left
 * in ResultStore. ekyc() sets up the server for session s7 with the images, reuses a Host prepared
 * by the test or makes a new one, and runs Ekyc. Extras are passed as KEY=VALUE strings, and the
 * call returns the activity's result code. assertMerged holds the checks shared by successful
 * flows, including that ekycAcceptanceStatus is removed from the matching data.
 */
package com.obrarel.ekyc110.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import core.ResultStore;
import ekycserver.EkycServer;
import host.Host;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EkycTest {
    /**
     * The Base64 key and IV are handed to ResultStore and reused below to decrypt the answer.
     */
    private static final String KEY = "MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDE=";
    private static final String IV = "MDEyMzQ1Njc4OTAx";
    private EkycServer server;
    private Host host;

    private int ekyc(String[] images, String... extras) throws Exception {
        server = Host.setUp("s7", images);
        // A Host the test created beforehand, as in cancelledLivenessCancelsTheFlow, is kept so
        // its settings apply.
        host = host == null ? new Host() : host;
        return host.run(Ekyc.class, Host.BOUND, extras);
    }

    private static String[] card() {
        return new String[] {"samples/mykad_front.png", "samples/mykad_back.png", "samples/face.png"};
    }

    private static JsonObject result() {
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    private static void assertMerged(JsonObject merged) {
        assertTrue(merged.get("livenessDetected").getAsBoolean());
        assertTrue(merged.get("faceIsMatch").getAsBoolean());
        assertTrue(merged.get("ekycSuccess").getAsBoolean());
        assertFalse(merged.get("isPending").getAsBoolean());
        assertEquals("s7", merged.get("sessionId").getAsString());
        assertFalse(merged.getAsJsonObject("matchingResult").getAsJsonObject("data").has("ekycAcceptanceStatus"));
    }

    @Test
    public void malaysianIdScansBothSidesThenLiveness() throws Exception {
        assertEquals(Activity.RESULT_OK, ekyc(card(), "COUNTRY_CODE=MYS", "ID_TYPE=ID"));
        JsonObject merged = result();
        assertMerged(merged);
        assertTrue(merged.get("idFrontIsValid").getAsBoolean());
        assertTrue(merged.get("idBackIsValid").getAsBoolean());
        assertTrue(merged.getAsJsonObject("livenessResult").has("videoPath"));
    }

    @Test
    public void malaysianIdWithAutoCapture() throws Exception {
        assertEquals(Activity.RESULT_OK, ekyc(card(), "COUNTRY_CODE=MYS", "ID_TYPE=ID", "MYKAD_AUTO=true"));
        assertMerged(result());
        // host.taps records each tap, and none may end with "on MyKadOcr".
        assertFalse("the ID is captured without a tap", host.taps.stream().anyMatch(tap -> tap.endsWith("on MyKadOcr")));
    }

    @Test
    public void passportThenLivenessWithTheEncryptedResult() throws Exception {
        // The key is set before the flow and cleared in finally, so a failing run leaves no key
        // for later tests.
        ResultStore.setSessionKey(KEY, IV, "", "128", "AES/GCM/NoPadding");
        try {
            assertEquals(Activity.RESULT_OK, ekyc(new String[] {"samples/passport_page.png", "samples/face.png"},
                    "COUNTRY_CODE=MYS", "ID_TYPE=PASSPORT", "IF_ENCRYPTION=true"));
        } finally {
            ResultStore.setSessionKey(null, null, null, null, null);
        }
        // Only sessionId is readable. The merged result is decrypted with AES/GCM, a 128-bit tag,
        // the same key and IV, and then parsed from UTF-8 as JSON.
        JsonObject answer = result();
        assertEquals("s7", answer.get("sessionId").getAsString());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(KEY, Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, Base64.decode(IV, Base64.NO_WRAP)));
        JsonObject merged = JsonParser.parseString(new String(cipher.doFinal(Base64.decode(
                answer.get("encryptedResult").getAsString(), Base64.NO_WRAP)), StandardCharsets.UTF_8)).getAsJsonObject();
        assertTrue(merged.get("passportIsValid").getAsBoolean());
        assertTrue(merged.get("ekycSuccess").getAsBoolean());
    }

    @Test
    public void missingCountryCodeAnswersMissingParameter() throws Exception {
        // No images are given and the result code is not checked; only the "Missing Parameter"
        // message is asserted.
        ekyc(new String[0], "ID_TYPE=ID");
        assertEquals("Missing Parameter", result().get("message").getAsString());
    }

    @Test
    public void cancelledLivenessCancelsTheFlow() throws Exception {
        // With backOn set to the liveness screen, the test expects the whole flow to return
        // RESULT_CANCELED.
        host = new Host();
        host.backOn = "FaceLivenessMatchingAuto";
        assertEquals(Activity.RESULT_CANCELED, ekyc(card(), "COUNTRY_CODE=MYS", "ID_TYPE=ID"));
    }
}
