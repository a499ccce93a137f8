/*
 * Stand-in for Android's "AndroidKeyStore" provider, which the JVM lacks: a java.security provider
 * (Host adds it before App starts) that keeps the app's keys
 * in memory for the life of the process. It makes AES keys (Store) and EC key pairs with a
 * certificate that carries the public key (Billing), as the KeyGenParameterSpec asks; the spec
 * comes from Android's classes and is read by reflection.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends java.security.Provider {
    /** alias -> SecretKey or KeyPair */
    private static final Map<String, Object> entries = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for Android's key store");
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    private static Object spec(AlgorithmParameterSpec spec, String getter) {
        try {
            return spec.getClass().getMethod(getter).invoke(spec);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a KeyGenParameterSpec: " + spec, e);
        }
    }

    public static final class Keys extends KeyStoreSpi {
        /**
         * Returns the stored key itself, whose getEncoded gives the raw key bytes. Android's
         * keystore keys keep their material inside the keystore and give null there.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            Object e = entries.get(alias);
            return e instanceof KeyPair ? ((KeyPair) e).getPrivate() : (Key) e;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        /**
         * Gives a bare KeyCertificate that only carries the public key, whose verify throws.
         * Android returns a self-signed X509Certificate for a generated key pair.
         */
        @Override public Certificate engineGetCertificate(String alias) {
            Object e = entries.get(alias);
            return e instanceof KeyPair ? new KeyCertificate(((KeyPair) e).getPublic()) : null;
        }
        /**
         * Gives the current time on every call, whereas Android returns the time the entry was
         * created.
         */
        @Override public Date engineGetCreationDate(String alias) {
            return entries.containsKey(alias) ? new Date() : null;
        }
        /**
         * Importing a key is refused here. Android accepts a private or secret key in this call.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }
        @Override public int engineSize() {
            return entries.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            alias = (String) spec(params, "getKeystoreAlias");
            int size = (Integer) spec(params, "getKeySize");
            if (size > 0) bits = size;
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            entries.put(alias, key);
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = (String) spec(params, "getKeystoreAlias");
            Object given = spec(params, "getAlgorithmParameterSpec");
            if (given != null) curve = (AlgorithmParameterSpec) given;
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC", "SunEC");
                g.initialize(curve);
                KeyPair pair = g.generateKeyPair();
                entries.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries its public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }
        @Override public byte[] getEncoded() {
            return key.getEncoded();
        }
        @Override public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }
        @Override public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }
        @Override public String toString() {
            return "KeyCertificate[" + key + "]";
        }
        @Override public PublicKey getPublicKey() {
            return key;
        }
    }
}
