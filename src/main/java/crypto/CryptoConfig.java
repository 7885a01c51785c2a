package crypto;

/**
 * The result-encryption settings the host gives for a session: the server's RSA public key
 * (Base64 X.509), the iv (Base64), the key's id, the RSA algorithm and padding, and the session id.
 */
public final class CryptoConfig {
    private static String sessionId;
    private static String publicKey;
    private static String iv;
    private static String keyId;
    private static String algorithm;
    private static String padding;

    private CryptoConfig() {
    }

    /**
     * Sets the session's settings; a null public key turns encryption off.
     */
    public static synchronized void configure(String sessionId, String publicKey, String iv, String keyId,
            String algorithm, String padding) {
        CryptoConfig.sessionId = sessionId;
        CryptoConfig.publicKey = publicKey;
        CryptoConfig.iv = iv;
        CryptoConfig.keyId = keyId;
        CryptoConfig.algorithm = algorithm;
        CryptoConfig.padding = padding;
    }

    public static synchronized boolean isEnabled() {
        return publicKey != null && !publicKey.isEmpty();
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }

    public static synchronized String getPublicKey() {
        return publicKey;
    }

    public static synchronized String getIv() {
        return iv;
    }

    public static synchronized String getKeyId() {
        return keyId;
    }

    public static synchronized String getAlgorithm() {
        return algorithm;
    }

    public static synchronized String getPadding() {
        return padding;
    }
}
