package core;

/**
 * Holds the last screen's JSON result, which the screen that started it reads, and the session's
 * result-encryption key material that the host sets (and, for the passport chip screen, the
 * server's RSA key that wraps it).
 */
public final class ResultStore {
    private static String result;
    private static String sessionKey;
    private static String sessionIv;
    private static String sessionSalt;
    private static String sessionTag;
    private static String sessionAlgorithm;
    private static String sessionId;
    private static String modulus;
    private static String exponent;

    private ResultStore() {
    }

    public static synchronized String getResult() {
        return result;
    }

    public static synchronized void setResult(String json) {
        result = json;
    }

    /**
     * Sets the key material the eKYC result is encrypted with; a null key turns encryption off.
     */
    public static synchronized void setSessionKey(String key, String iv, String salt, String tag, String algorithm) {
        sessionKey = key;
        sessionIv = iv;
        sessionSalt = salt;
        sessionTag = tag;
        sessionAlgorithm = algorithm;
    }

    public static synchronized boolean hasSessionKey() {
        return sessionKey != null && !sessionKey.isEmpty();
    }

    public static synchronized String getSessionKey() {
        return sessionKey;
    }

    public static synchronized String getSessionIv() {
        return sessionIv;
    }

    public static synchronized String getSessionSalt() {
        return sessionSalt;
    }

    public static synchronized String getSessionTag() {
        return sessionTag;
    }

    public static synchronized String getSessionAlgorithm() {
        return sessionAlgorithm;
    }

    /**
     * Sets the session's id and the server's RSA public key (Base64 modulus and exponent).
     */
    public static synchronized void setServerKey(String id, String keyModulus, String keyExponent) {
        sessionId = id;
        modulus = keyModulus;
        exponent = keyExponent;
    }

    public static synchronized boolean isActive() {
        return hasSessionKey() && modulus != null;
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }

    public static synchronized String getModulus() {
        return modulus;
    }

    public static synchronized String getExponent() {
        return exponent;
    }
}
