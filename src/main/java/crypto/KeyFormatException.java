/*
 * Checked exception with a message and an optional cause, raised by PublicKeyCodec.decode.
 */
package crypto;

/**
 * Thrown when a key's text is not base64 of exactly 32 bytes.
 */
public final class KeyFormatException extends Exception {
    public KeyFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
