package api;

import helper.Crypto;

import java.security.GeneralSecurityException;

/**
 * Encrypts a result with the session key, as helper.Crypto does, the cipher given as algorithm,
 * mode and padding.
 */
public final class CryptoHelper {
    private CryptoHelper() {
    }

    public static String encrypt(String plain, String key, String iv, String algorithm, String mode, String padding)
            throws GeneralSecurityException {
        return Crypto.encrypt(plain, key, iv, null, null, algorithm + "/" + mode + "/" + padding);
    }
}
