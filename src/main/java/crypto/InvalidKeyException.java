/*
 * Checked exception whose no-argument constructor fills in a fixed default message; the other
 * constructor takes a custom one.
 */
package crypto;

public final class InvalidKeyException extends Exception {
    public InvalidKeyException() {
        super("Encryption Key is not valid");
    }

    public InvalidKeyException(String msg) {
        super(msg);
    }
}
