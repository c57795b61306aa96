/*
 * Decodes with the standard base64 alphabet, so URL-safe characters and embedded whitespace are
 * refused with KeyFormatException.
 */
package crypto;

import java.util.Base64;

/**
 * Reads a Curve25519 public key given as base64 text.
 */
public final class PublicKeyCodec {
    private PublicKeyCodec() {
    }

    /** Returns the key's raw 32 bytes; any other length, or text that is not base64, is refused. */
    public static byte[] decode(String text) throws KeyFormatException {
        byte[] key;
        try {
            key = Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new KeyFormatException("Key is not base64", e);
        }
        // A 32-byte key is 44 base64 characters ending in one '='. Valid base64 for 31 or 33 bytes
        // passes decoding but fails here.
        if (key.length != 32) throw new KeyFormatException("Key is not 32 bytes", null);
        return key;
    }
}
