package app.upload;

/**
 * An HTTP status other than 200.
 */
public class HttpException extends Exception {
    private final int statusCode;

    public HttpException(int statusCode) {
        super("HTTP error " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
