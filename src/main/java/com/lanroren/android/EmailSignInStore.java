/*
 * Keeps one saved email sign-in encrypted on disk with an AES-256-GCM key held in the Android
 * keystore. saveCredentials serialises the sign-in to JSON, encrypts it with a fresh IV and fixed
 * associated data, writes the IV followed by the ciphertext to a temporary file, then moves that
 * file over the real one. loadCredentials reverses these steps. Both methods share the key alias,
 * the associated data and the file paths. Plaintext byte buffers are zeroed after use.
 */
package com.lanroren.android;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.VpnUtils;

public final class EmailSignInStore {
    /**
     * Load and save must use the same alias, because a single key under it both encrypts and
     * decrypts.
     */
    private static final String KEY_ALIAS = "com.lanroren.android.email-sign-in";
    /**
     * The GCM IV length, stored as the first bytes of the file and read back from there on load.
     */
    private static final int IV_BYTES = 12;

    public final File file;
    public final File tempFile;
    /**
     * Associated data is fed into both encryption and decryption. A file sealed with different
     * bytes fails the tag check and is treated as corrupted.
     */
    public final byte[] aad = "Client.EmailSignIn:https://api.service.example".getBytes(StandardCharsets.UTF_8);

    /**
     * Set only by loadCredentials. It is true when a file exists but cannot be read back, and
     * false on success or when no file exists.
     */
    public boolean corrupted;

    public EmailSignInStore(LanroRen context) {
        // Both files sit in the no-backup directory, which Android excludes from automatic backup.
        file = new File(context.getNoBackupFilesDir(), "email-sign-in.enc");
        tempFile = new File(context.getNoBackupFilesDir(), "email-sign-in.enc.tmp");
    }

    /**
     * Returns the key already stored under the alias, or else generates a 256-bit AES key limited
     * to GCM with no padding. The caller must load the keystore first.
     */
    public static SecretKey getOrCreateKey(KeyStore keyStore)
            throws InvalidAlgorithmParameterException,
            KeyStoreException,
            NoSuchAlgorithmException,
            NoSuchProviderException,
            UnrecoverableKeyException {
        SecretKey existingKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        if (existingKey != null) {
            return existingKey;
        }

        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    public SavedSignIn loadCredentials() {
        corrupted = false;
        byte[] plain = null;
        try {
            // A missing file raises NoSuchFileException, which is reported below as "nothing
            // saved" rather than as corruption.
            byte[] payload = Files.readAllBytes(file.toPath());
            // IV followed by at least a full GCM tag
            if (payload.length < IV_BYTES + 16) {
                throw new IOException("登录资料不完整");
            }
            // AndroidKeyStore must be loaded with a null parameter before any key can be read.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            // A file that exists without a matching key cannot be decrypted, so this case is
            // reported as corrupted.
            if (secretKey == null) {
                throw new IOException("无法读取登录密钥");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The tag is 128 bits and the IV is taken from the first 12 bytes of the payload.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(
                    128,
                    payload,
                    0,
                    IV_BYTES
            ));
            cipher.updateAAD(aad);
            // The rest of the payload is ciphertext plus tag. For example, a 40-byte file leaves
            // 28 bytes here: 12 bytes of plaintext and a 16-byte tag. A tag mismatch throws, and
            // this is caught below.
            plain = cipher.doFinal(payload, IV_BYTES, payload.length - IV_BYTES);
            JSONObject object = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // A JSON null password means that no password was saved.
            String storedPassword = object.isNull("password")
                    ? null
                    : object.getString("password");
            return new SavedSignIn(
                    object.getString("email"),
                    storedPassword,
                    storedPassword != null && object.getBoolean("auto_login")
            );
        } catch (NoSuchFileException ignored) {
            return null;
        } catch (IOException | GeneralSecurityException
                 | ProviderException | JSONException ignored) {
            corrupted = true;
            return null;
        } finally {
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
        }
    }

    public void saveCredentials(SavedSignIn signIn) throws IOException {
        byte[] plain = null;
        try {
            JSONObject object = new JSONObject();
            String password = signIn.token();
            object.put("email", VpnUtils.normalizeEmail(signIn.account()));
            object.put("password", password == null ? JSONObject.NULL : password);
            // The auto_login flag is stored true only with a password, matching the rule applied
            // on load.
            object.put("auto_login", password != null && signIn.persistent());
            plain = object.toString().getBytes(StandardCharsets.UTF_8);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try {
                // No IV is supplied, so the cipher generates a fresh one. It is read back with
                // getIV when the file is written.
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(keyStore));
            } catch (KeyPermanentlyInvalidatedException | UnrecoverableKeyException ignored) {
                keyStore.deleteEntry(KEY_ALIAS);
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(keyStore));
            }
            cipher.updateAAD(aad);
            byte[] encrypted = cipher.doFinal(plain);

            try (FileOutputStream output = new FileOutputStream(tempFile)) {
                // The file layout is the IV followed by the ciphertext with its tag, which is
                // exactly what loadCredentials expects.
                output.write(cipher.getIV());
                output.write(encrypted);
                // The data is synced to disk before the rename, so the replaced file never points
                // at unwritten content.
                output.getFD().sync();
            }
            // The atomic move means readers see either the old file or the complete new one.
            Files.move(
                    tempFile.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException | GeneralSecurityException
                 | ProviderException | JSONException e) {
            // Only the exception's class name is kept in the new message, and the original
            // exception is not attached.
            throw new IOException("本机加密登录信息写入失败："
                    + e.getClass().getSimpleName());
        } finally {
            if (plain != null) {
                Arrays.fill(plain, (byte) 0);
            }
            // Removes a temporary file left by a failed write. After a successful move the
            // temporary file no longer exists.
            Files.deleteIfExists(tempFile.toPath());
        }
    }
}
