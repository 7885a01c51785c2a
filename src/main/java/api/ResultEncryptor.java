package api;

import android.util.Base64;

import helper.Crypto;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts a result for the server: the session key encrypts it (helper.Crypto, with the salt),
 * and the server's RSA key, given as Base64 modulus and exponent, wraps the session key
 * (OAEP with SHA-256). The answer is "wrappedKey.cipherText", both parts Base64.
 */
public final class ResultEncryptor {
    private ResultEncryptor() {
    }

    public static String encrypt(String plain, String modulus, String exponent, String sessionKey, String iv,
            String salt) throws GeneralSecurityException {
        String cipherText = Crypto.encrypt(plain, sessionKey, iv, salt, null, null);
        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        wrap.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Base64.decode(modulus, Base64.NO_WRAP)),
                new BigInteger(1, Base64.decode(exponent, Base64.NO_WRAP)))));
        return Base64.encodeToString(wrap.doFinal(sessionKey.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)
                + "." + cipherText;
    }
}
