/*
 * Checked exception that carries only the message its caller supplies; being final, it cannot be
 * subclassed.
 */
package crypto;

public final class CryptoException extends Exception {
    public CryptoException(String msg) {
        super(msg);
    }
}
