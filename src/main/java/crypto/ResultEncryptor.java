package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts a result for the server: a fresh AES-256 key encrypts it (AES/GCM with the given iv), and
 * the server's RSA public key wraps that key ("algorithm/ECB/padding"). The answer is
 * "keyId.wrappedKey.cipherText", both parts Base64.
 */
public final class ResultEncryptor {
    private ResultEncryptor() {
    }

    public static String encrypt(String plain, String publicKey, String iv, String keyId, String algorithm,
            String padding) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey dataKey = generator.generateKey();
        Cipher data = Cipher.getInstance("AES/GCM/NoPadding");
        data.init(Cipher.ENCRYPT_MODE, dataKey, new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        byte[] cipherText = data.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        PublicKey serverKey = KeyFactory.getInstance(algorithm)
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)));
        Cipher wrap = Cipher.getInstance(algorithm + "/ECB/" + padding);
        wrap.init(Cipher.ENCRYPT_MODE, serverKey);
        byte[] wrappedKey = wrap.doFinal(dataKey.getEncoded());
        return keyId + "." + Base64.encodeToString(wrappedKey, Base64.NO_WRAP) + "."
                + Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }
}
