package app.upload;

/**
 * Result of an upload, delivered on the main thread.
 */
public interface OcrCallback {
    void onSuccess(Object response);

    void onError(Exception e);
}
