/*
 * Persists the subscription and the settings as files in one directory. The subscription is
 * serialized to JSON and encrypted with AES-GCM under a key held in the Android keystore, which is
 * created on first use. Settings are written as indented, unencrypted JSON. Both kinds of file are
 * written through a temporary file that is then renamed over the target. Loading never throws: a
 * missing or unreadable subscription gives null, and missing settings give the defaults.
 */
package xyz.obberia.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.io.FilesKt;

public final class Store {
    private static final Companion Companion = new Companion(null);
    @Deprecated
    public static final String KEY_ALIAS = "obberia-subscription";
    @Deprecated
    public static final String CIPHER = "AES/GCM/NoPadding";
    private final File dir;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public Store(File dir) {
        this.dir = dir;
        // The directory is created up front so later writes find it; the mkdirs result is not
        // checked.
        dir.mkdirs();
    }

    /**
     * Looks up the alias in the Android keystore and reuses the key if it exists; otherwise it
     * generates a 256-bit AES key for GCM with no padding, and purpose 3 permits both encryption
     * and decryption.
     */
    private final SecretKey key() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, InvalidAlgorithmParameterException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        Key existing = ks.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) {
            return (SecretKey) existing;
        }
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return kg.generateKey();
    }

    // Output layout: [iv length][iv][ciphertext]
    private final byte[] encrypt(byte[] data) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        // Mode 1 is ENCRYPT_MODE; no IV is supplied, so the cipher creates a fresh one and getIV
        // returns it.
        cipher.init(1, key());
        byte[] iv = cipher.getIV();
        byte[] out = new byte[iv.length + 1];
        // The IV length fits in one byte and lets decrypt find the ciphertext; for example, a
        // 12-byte IV and 100 plaintext bytes with GCM's 16-byte tag give 1 + 12 + 116 = 129 bytes.
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        byte[] doFinal = cipher.doFinal(data);
        byte[] result = Arrays.copyOf(out, out.length + doFinal.length);
        System.arraycopy(doFinal, 0, result, out.length, doFinal.length);
        return result;
    }

    private final byte[] decrypt(byte[] data) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException {
        // Reads the length from the layout written by encrypt; for the 129-byte example, ivLen is
        // 12, the IV is bytes 1 to 12 and the ciphertext is the 116 bytes from offset 13.
        int ivLen = data[0];
        Cipher cipher = Cipher.getInstance(CIPHER);
        // Mode 2 is DECRYPT_MODE; the 128-bit tag length must match the tag made at encryption, or
        // doFinal fails authentication.
        cipher.init(2, key(), new GCMParameterSpec(128, data, 1, ivLen));
        return cipher.doFinal(data, ivLen + 1, (data.length - 1) - ivLen);
    }

    // Writes to a temporary file first, then renames it over the target; failures are ignored.
    private final void writeAtomic(File f, byte[] data) {
        // The temporary file sits beside the target, so the rename stays within one directory.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
            }
            if (!tmp.renameTo(f)) {
                // If the first rename fails, the target is deleted and the rename tried once more.
                f.delete();
                tmp.renameTo(f);
            }
        } catch (Exception e) {
        }
    }

    public final Subscription loadSubscription() {
        try {
            // A missing file, a lost key, a failed tag check or bad JSON all land in the catch and
            // yield null.
            byte[] bytes = FilesKt.readBytes(new File(this.dir, "subscription.bin"));
            JSONObject jsonObject = new JSONObject(new String(decrypt(bytes), StandardCharsets.UTF_8));
            return Subscription.Companion.fromJson(jsonObject);
        } catch (Exception e) {
            return null;
        }
    }

    public final void saveSubscription(Subscription sub) {
        File f = new File(this.dir, "subscription.bin");
        if (sub == null) {
            // Saving null removes the stored subscription rather than writing an empty one.
            f.delete();
            return;
        }
        try {
            byte[] bytes = sub.toJson().toString().getBytes(StandardCharsets.UTF_8);
            writeAtomic(f, encrypt(bytes));
        } catch (Exception e) {
            // Encryption or serialization errors are logged and not thrown, so the caller gets no
            // sign of failure.
            VxLog.INSTANCE.app("subscription not saved: " + e.getMessage());
        }
    }

    public final Settings loadSettings() {
        Settings.Companion companion = Settings.Companion;
        JSONObject saved = null;
        try {
            saved = new JSONObject(FilesKt.readText(new File(this.dir, "settings.json"), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // missing or unreadable settings fall back to the defaults
        }
        // saved is still null when the file is absent or not valid JSON, and from then returns the
        // defaults.
        return companion.from(saved);
    }

    public final void saveSettings(Settings s) {
        try {
            File f = new File(this.dir, "settings.json");
            // Indented by two spaces; unlike the subscription, this file is not encrypted.
            String text = s.getJson().toString(2);
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            writeAtomic(f, bytes);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
