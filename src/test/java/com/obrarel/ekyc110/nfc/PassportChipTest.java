/*
 * Tests for reading a passport chip over NFC with PassportNFC alone and with PassportNFCEkyc,
 * which adds liveness. read sets up session "s10" with the given sample images, sets the chip
 * value Host presents, and runs with a 30 second timeout and encryption on. The first test checks
 * the hybrid encrypted answer. encryptedResult is two base64 parts joined by '.': the session key
 * wrapped with RSA-OAEP SHA-256 under the server's public key, then the result JSON under AES/GCM
 * with that key and IV. Other tests cover a failed access key and NFC being turned off or absent.
 */
package com.obrarel.ekyc110.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.ekyc.PassportNFCEkyc;

import core.ResultStore;
import ekycserver.EkycServer;
import host.Host;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PassportChipTest {
    /**
     * Base64 session key and IV handed to ResultStore.setSessionKey and used again below to
     * decrypt the answer.
     */
    private static final String KEY = "MDEyMzQ1Njc4OTAxMjM0NTY3ODkwMTIzNDU2Nzg5MDE=";
    private static final String IV = "MDEyMzQ1Njc4OTAx";
    private EkycServer server;

    /**
     * Images are passed to Host.setUp in order; the eKYC read gives the passport page and then a
     * face.
     */
    private int read(Class<?> screen, String chipNumber, String... images) throws Exception {
        server = Host.setUp("s10", images);
        Host host = new Host();
        host.chip = chipNumber;
        return host.run(screen, Host.BOUND, "TIMEOUT_PERIOD=30", "IF_ENCRYPTION=true");
    }

    private static JsonObject result() {
        return JsonParser.parseString(ResultStore.getResult()).getAsJsonObject();
    }

    /**
     * True if any recorded request went to passport/nfc.
     */
    private boolean submitted() {
        return server.received.stream().anyMatch(request -> request.path.equals("passport/nfc"));
    }

    @Test
    public void chipReadIsSubmittedAndReturnedEncryptedForTheServer() throws Exception {
        // A fresh 2048-bit RSA pair acts as the server's keys; ResultStore receives only the
        // public modulus and exponent.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair serverKeys = generator.generateKeyPair();
        RSAPublicKey rsa = (RSAPublicKey) serverKeys.getPublic();
        ResultStore.setSessionKey(KEY, IV, "", "128", "AES/GCM/NoPadding");
        // BigInteger.toByteArray gives big-endian two's-complement bytes, and these are
        // base64-encoded without line breaks.
        ResultStore.setServerKey("s10", Base64.encodeToString(rsa.getModulus().toByteArray(), Base64.NO_WRAP),
                Base64.encodeToString(rsa.getPublicExponent().toByteArray(), Base64.NO_WRAP));
        // ResultStore holds both keys statically, so they are cleared in finally even when the
        // read fails; otherwise later tests would also encrypt.
        try {
            assertEquals(Activity.RESULT_OK, read(PassportNFC.class, "page", "samples/passport_page.png"));
        } finally {
            ResultStore.setSessionKey(null, null, null, null, null);
            ResultStore.setServerKey(null, null, null);
        }
        JsonObject sent = server.last().json;
        assertEquals("12345678", sent.get("documentNumber").getAsString());
        assertEquals("AH KOW", sent.get("firstName").getAsString());
        assertEquals("MYS", sent.get("issuingState").getAsString());
        // The face image sent to the server must be base64 without line breaks.
        assertFalse(sent.get("faceImage").getAsString().contains("\n"));

        JsonObject answer = result();
        assertEquals("s10", answer.get("sessionId").getAsString());
        // split takes a regex, so the dot is escaped to split on a literal '.'.
        String[] parts = answer.get("encryptedResult").getAsString().split("\\.");
        Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        unwrap.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
        // The unwrapped bytes equal the base64 text of KEY itself, not the raw key bytes.
        assertEquals(KEY, new String(unwrap.doFinal(Base64.decode(parts[0], Base64.NO_WRAP)), StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The GCM tag length of 128 bits matches the "128" passed to setSessionKey above.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(KEY, Base64.NO_WRAP), "AES"),
                new GCMParameterSpec(128, Base64.decode(IV, Base64.NO_WRAP)));
        JsonObject data = JsonParser.parseString(new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data");
        assertEquals("TAN", data.get("lastName").getAsString());
        assertEquals("1990-01-15", data.get("birthDate").getAsString());
        assertEquals("2032-06-30", data.get("expiryDate").getAsString());
        assertEquals("TAN AH KOW", data.get("nameOfHolder").getAsString());
        assertEquals("KUALA LUMPUR", data.getAsJsonArray("placeOfBirth").get(0).getAsString());
        // DEFAULT decoding accepts line breaks, so the face image in the result may be wrapped.
        byte[] face = Base64.decode(data.get("faceImageBase64").getAsString(), Base64.DEFAULT);
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(face, 0, face.length));
    }

    @Test
    public void passportEkycMergesTheChipReadWithLiveness() throws Exception {
        assertEquals(Activity.RESULT_OK, read(PassportNFCEkyc.class, "page",
                "samples/passport_page.png", "samples/face.png"));
        JsonObject merged = result();
        assertEquals("12345678", merged.getAsJsonObject("passport_nfc").getAsJsonObject("data")
                .get("documentNumber").getAsString());
        assertTrue(merged.get("passportIsValid").getAsBoolean());
        assertTrue(merged.get("ekycSuccess").getAsBoolean());
        assertEquals("s10", merged.get("sessionId").getAsString());
    }

    @Test
    public void aWrongAccessKeyFailsAuthenticationWithoutASubmit() throws Exception {
        // The wrong access key ends the eKYC flow with an authentication message and no
        // passport/nfc request.
        read(PassportNFCEkyc.class, "B99999999", "samples/passport_page.png");
        assertEquals("Fail to authenticate, please retry.", result().get("message").getAsString());
        assertFalse(submitted());
        // PassportNFC alone reports the same message for the wrong key.
        read(PassportNFC.class, "B99999999", "samples/passport_page.png");
        assertEquals("Fail to authenticate, please retry.", result().get("message").getAsString());
    }

    @Test
    public void nfcTurnedOffOrMissingEndsWithItsError() throws Exception {
        server = Host.setUp("s10", "samples/passport_page.png");
        // The shadow adapter is disabled before PassportNFC starts, so the screen has to report
        // NFC being off.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        new Host().run(PassportNFC.class, Host.BOUND);
        assertEquals("NFC Turned Off", result().get("message").getAsString());

        server = Host.setUp("s10", "samples/passport_page.png");
        // With no NFC hardware at all, PassportNFCEkyc reports a different message and submits
        // nothing.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        new Host().run(PassportNFCEkyc.class, Host.BOUND);
        assertEquals("This device does not have NFC support", result().get("message").getAsString());
        assertFalse(submitted());
    }
}
