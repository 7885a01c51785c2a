package helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the eKYC result with the session's key material. The key is Base64 AES key bytes, or,
 * when a salt is given, a passphrase the AES-256 key is derived from (PBKDF2 with HMAC-SHA256,
 * 65536 rounds). The iv is Base64, the tag the GCM tag length in bits (128 when empty), and the
 * algorithm the cipher transformation ("AES/GCM/NoPadding" when empty). The answer is the Base64
 * cipher text, tag included.
 */
public final class Crypto {
    private static final int ROUNDS = 65536;

    private Crypto() {
    }

    public static String encrypt(String plain, String key, String iv, String salt, String tag, String algorithm)
            throws GeneralSecurityException {
        byte[] keyBytes;
        if (salt != null && !salt.isEmpty()) {
            PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ROUNDS, 256);
            keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } else {
            keyBytes = Base64.decode(key, Base64.NO_WRAP);
        }
        String transformation = algorithm == null || algorithm.isEmpty() ? "AES/GCM/NoPadding" : algorithm;
        int tagBits = tag == null || tag.isEmpty() ? 128 : Integer.parseInt(tag);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new GCMParameterSpec(tagBits, Base64.decode(iv, Base64.NO_WRAP)));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
