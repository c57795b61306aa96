package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the device key store: a security provider named "AndroidKeyStore" with a KeyStore
 * of that name, kept in memory for the life of the JVM, and an AES KeyGenerator that takes an
 * android.security.keystore.KeyGenParameterSpec and stores the new key under the spec's alias.
 * Keys are plain AES keys that the JVM's own Cipher uses; the spec's purposes and modes are not
 * enforced. install() registers the provider once.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android key store");
        putService(new Service(this, "KeyStore", NAME, KeyStoreStandIn.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new KeyStoreStandIn();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGeneratorStandIn.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesGeneratorStandIn();
            }
        });
    }

    /** Registers the provider unless this class's provider is registered already. */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof AndroidKeyStoreStandIn) return;
        // A provider of the same name from another class loader (an earlier test sandbox) is
        // replaced, so the key generator below reads this loader's spec class.
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** Only secret keys, by alias; load and store have nothing to read or write. */
    public static final class KeyStoreStandIn extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The key is cast to SecretKey, so a private key throws ClassCastException in this
            // stub, unlike the Android key store, which takes a private key with its certificate
            // chain.
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Does nothing in this stub, unlike the Android key store, which throws
         * UnsupportedOperationException because it cannot be written to a stream.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * The stream is ignored in this stub; the Android key store accepts only a null stream and
         * refuses any other.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * Needs a KeyGenParameterSpec (read through its getKeystoreAlias and getKeySize, so a spec
     * from any class loader is taken); the key size defaults to 128 bits as on the device.
     */
    public static final class AesGeneratorStandIn extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            try {
                Method aliasMethod = spec.getClass().getMethod("getKeystoreAlias");
                Method sizeMethod = spec.getClass().getMethod("getKeySize");
                alias = (String) aliasMethod.invoke(spec);
                int size = (Integer) sizeMethod.invoke(spec);
                bits = size < 0 ? 128 : size;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (bits != 128 && bits != 192 && bits != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported key size: " + bits);
            }
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // A SecretKeySpec, whose getEncoded gives the raw key bytes in this stub; keys the
            // Android key store generates cannot be exported and give null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(alias, key);
            return key;
        }
    }
}
