/*
 * Generates a new X25519 pair on construction. Each key's encoding is cut down to its raw 32 bytes
 * by searching for a fixed byte marker. The two accessors return base64 text, and TunnelConfig
 * writes the private one as PrivateKey.
 */
package crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

/**
 * One Curve25519 key pair, made by the platform's X25519 key pair generator. Both keys are kept as
 * their raw 32 bytes and handed out as base64.
 */
public final class KeyCodec {
    private final byte[] privateKey;
    private final byte[] publicKey;

    public KeyCodec() {
        KeyPair pair;
        try {
            // A missing algorithm becomes an unchecked IllegalStateException, so new KeyCodec()
            // declares no checked exception.
            pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 is not available", e);
        }
        // The X.509 form ends its BIT STRING (03 21 00) with the raw public key; the PKCS#8 form
        // wraps the raw private key in an OCTET STRING (04 20) inside another (04 22).
        publicKey = rawKey(pair.getPublic().getEncoded(), new byte[]{0x03, 0x21, 0x00});
        privateKey = rawKey(pair.getPrivate().getEncoded(), new byte[]{0x04, 0x22, 0x04, 0x20});
    }

    /** The 32 bytes that follow the first occurrence of marker in a DER encoding. */
    private static byte[] rawKey(byte[] encoded, byte[] marker) {
        // The bound keeps all 32 key bytes inside the array. For a marker starting at index 9 in a
        // 44-byte encoding, bytes 12 to 43 are copied.
        for (int i = 0; i + marker.length + 32 <= encoded.length; i++) {
            if (Arrays.equals(encoded, i, i + marker.length, marker, 0, marker.length)) {
                return Arrays.copyOfRange(encoded, i + marker.length, i + marker.length + 32);
            }
        }
        // No match throws, so a short or truncated key is never returned.
        throw new IllegalStateException("Unexpected X25519 key encoding");
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(publicKey);
    }

    public String privateKey() {
        return Base64.getEncoder().encodeToString(privateKey);
    }
}
