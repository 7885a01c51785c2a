package app.upload;

/**
 * An HTTP status other than 200.
 */
public class HttpException extends Exception {
    public HttpException(int statusCode) {
        super("HTTP error " + statusCode);
    }
}
