package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.google.gson.JsonParser;
import com.obrarel.ekyc110.faceliveness.FaceLivenessDisplay;
import com.otaliastudios.cameraview.StandInResults;
import com.otaliastudios.cameraview.controls.Facing;

import crypto.CryptoConfig;

import core.BackgroundResult;
import core.ResultStore;
import ekycserver.EkycServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The start: plays the host app and the user for one of the project's screens (see Host). It
 * launches the screen named by start.activity with the extras in start.extras (KEY=VALUE per
 * line), with the eKYC server stand-in up and the camera seeing start.image (one file per line, the
 * next one after each picture taken), and prints the final result code and JSON. With
 * start.encrypt it gives the session a fresh result key (and FaceLiveness's CryptoConfig a fresh
 * server RSA key pair) and decrypts the result it gets back; with
 * start.back the user presses Back on the screen of that name; start.video is the recording handed
 * to FaceLivenessDisplay; start.chip is the document number of the passport chip the user holds to
 * the phone ("page": the scanned page's), and start.nfc the phone's NFC (on, off or missing).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRunner {
    private static final String[] PACKAGES = {"", "com.obrarel.ekyc110.ocr.", "com.obrarel.ekyc110.ekyc.",
            "com.obrarel.ekyc110.faceliveness.", "com.obrarel.ekyc110.facetrack.", "com.obrarel.ekyc110.nfc.",
            "com.obrarel.ekyc110.hologram."};

    private KeyPair serverKeys;

    @Test
    public void run() throws Exception {
        if ("sdk".equals(System.getProperty("start.activity"))) {
            java.util.Map<String, String> extras = new java.util.HashMap<>();
            for (String extra : System.getProperty("start.extras", "").split("\n")) {
                if (extra.contains("=")) {
                    extras.put(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
            SdkExample.run(extras);
            return;
        }
        String images = System.getProperty("start.image", "");
        String session = System.getProperty("start.session", "session-" + System.currentTimeMillis());
        EkycServer server = Host.setUp(session,
                images.isEmpty() ? new String[0] : images.split("\n"));
        String nfc = System.getProperty("start.nfc", "on");
        if (nfc.equals("missing")) {
            ShadowNfcAdapter.setNfcHardwareExists(false);
        } else if (nfc.equals("off")) {
            shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        }
        String key = null;
        if (Boolean.getBoolean("start.encrypt")) {
            SecureRandom random = new SecureRandom();
            byte[] keyBytes = new byte[32];
            byte[] iv = new byte[12];
            random.nextBytes(keyBytes);
            random.nextBytes(iv);
            key = Base64.getEncoder().encodeToString(keyBytes);
            ResultStore.setSessionKey(key, Base64.getEncoder().encodeToString(iv), "", "128", "AES/GCM/NoPadding");
            System.out.println("SESSION_KEY " + key + " IV " + Base64.getEncoder().encodeToString(iv));
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            serverKeys = generator.generateKeyPair();
            RSAPublicKey rsa = (RSAPublicKey) serverKeys.getPublic();
            ResultStore.setServerKey(session, Base64.getEncoder().encodeToString(rsa.getModulus().toByteArray()),
                    Base64.getEncoder().encodeToString(rsa.getPublicExponent().toByteArray()));
            CryptoConfig.configure(session,
                    Base64.getEncoder().encodeToString(serverKeys.getPublic().getEncoded()),
                    Base64.getEncoder().encodeToString(iv), "key-1", "RSA", "OAEPWithSHA-256AndMGF1Padding");
        }
        String video = System.getProperty("start.video", "");
        if (!video.isEmpty()) {
            // A host hands the recording to review to FaceLivenessDisplay before starting it.
            FaceLivenessDisplay.setRecordingResult(StandInResults.video(new File(video), 480, 640, Facing.FRONT, true, 0));
        }
        Host host = new Host();
        String chip = System.getProperty("start.chip", "");
        host.chip = chip.isEmpty() ? null : chip;
        host.backOn = System.getProperty("start.back", "").isEmpty() ? null : System.getProperty("start.back");
        int resultCode = host.run(screenClass(System.getProperty("start.activity")),
                Long.getLong("start.timeout", 60) * 1000, System.getProperty("start.extras", "").split("\n"));
        if (resultCode == Host.NO_RESULT) {
            return;
        }
        System.out.println("RESULT_CODE " + resultCode + (resultCode == Activity.RESULT_OK ? " (OK)" : " (CANCELED)"));
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        System.out.println("RESULT_JSON " + ResultStore.getResult());
        if (key != null && ResultStore.getResult() != null && ResultStore.getResult().contains("encryptedResult")) {
            String encrypted = JsonParser.parseString(ResultStore.getResult()).getAsJsonObject()
                    .get("encryptedResult").getAsString();
            byte[] dataKey = Base64.getDecoder().decode(key);
            String[] parts = encrypted.split("\\.");
            if (parts.length == 2) {
                // wrappedKey.cipherText: the session key is wrapped with the server's RSA key.
                Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                unwrap.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
                dataKey = Base64.getDecoder().decode(unwrap.doFinal(Base64.getDecoder().decode(parts[0])));
                encrypted = parts[1];
            } else if (parts.length == 3) {
                // keyId.wrappedKey.cipherText: the data key is wrapped with the server's RSA key.
                Cipher unwrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                unwrap.init(Cipher.DECRYPT_MODE, serverKeys.getPrivate());
                dataKey = unwrap.doFinal(Base64.getDecoder().decode(parts[1]));
                encrypted = parts[2];
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(dataKey, "AES"),
                    new GCMParameterSpec(128, Base64.getDecoder().decode(ResultStore.getSessionIv())));
            System.out.println("DECRYPTED " + new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)),
                    StandardCharsets.UTF_8));
        }
        if ("RUNNING_IN_BACKGROUND".equals(ResultStore.getResult())) {
            for (int i = 0; i < 600 && BackgroundResult.getFront() == null && BackgroundResult.getBack() == null; i++) {
                host.idle();
            }
            System.out.println("BACKGROUND_FRONT " + BackgroundResult.getFront());
            System.out.println("BACKGROUND_BACK " + BackgroundResult.getBack());
        }
    }

    private static Class<?> screenClass(String name) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

}
