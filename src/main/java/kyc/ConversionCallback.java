package kyc;

/**
 * Told how a video conversion ended: "success", or the error.
 */
public interface ConversionCallback {
    void onComplete(String response);
}
