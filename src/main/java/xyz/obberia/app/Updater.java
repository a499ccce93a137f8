/*
 * Checks for, downloads and installs a newer APK of this app. The caller fetches the manifest text
 * with fetchManifest, passes it to parse, gives the resulting Release to download and hands the
 * returned file to install, which opens the system package installer through a content URI. The
 * Release carries the digest that download checks, so parse must accept a manifest before anything
 * is downloaded. Checked exceptions from every step pass through rethrow unchanged, so callers see
 * IOException or JSONException without them being declared.
 */
package xyz.obberia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import xyz.obberia.vxcore.Vxcore;

/** Self-update: reads the release manifest, downloads and verifies the APK and opens the
 *  installer for it. When the direct manifest request fails, it is retried through the tunnel. */
public final class Updater {

    public static final Updater INSTANCE = new Updater();

    private Updater() {
    }

    public static final String MANIFEST_URL = "https://www.obberia.xyz/app/android/latest.json";

    /**
     * A release from the manifest. {@link Updater#parse} only accepts an https url on one of our
     * own hosts; sha256 is the lowercase hex digest the downloaded APK is checked against.
     */
    public static final class Release {
        /**
         * Version code from the manifest: parse only builds a Release when it is above 105, and
         * download puts it in the APK file name.
         */
        private final long code;
        private final String version;
        private final String notes;
        private final String url;
        private final String sha256;

        public Release(String version, long code, String notes, String url, String sha256) {
            this.version = version;
            this.code = code;
            this.notes = notes;
            this.url = url;
            this.sha256 = sha256;
        }

        public final long getCode() {
            return code;
        }

        public final String getNotes() {
            return notes;
        }

        public final String getSha256() {
            return sha256;
        }

        public final String getUrl() {
            return url;
        }

        public final String getVersion() {
            return version;
        }

        /**
         * Only version and notes go into the JSON, while code, url and sha256 are left out.
         */
        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("version", this.version)
                    .put("notes", this.notes);
        }
    }

    /** Returns null when the manifest is not newer than this build; a manifest that fails the
     *  checks throws. */
    public Release parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String url = o.optString("url");
            // Lowercasing accepts an uppercase digest and matches the lowercase output of sha256,
            // so download can compare the two strings directly.
            String sha = o.optString("sha256").toLowerCase(Locale.ROOT);
            // An unparsable url, or one without a host, leaves host empty instead of failing here,
            // and the combined check below decides.
            String host;
            try {
                host = new URI(url).getHost();
                if (host == null) host = "";
            } catch (Exception e) {
                host = "";
            }
            // These checks run before the version check, so a malformed manifest throws even when
            // it is not newer. Missing fields read as empty strings, so a manifest without url
            // fails the https test, and a digest of 63 hex digits fails the pattern.
            if (!url.startsWith("https://")
                    || !SubscriptionLoader.INSTANCE.isOwnHost(host)
                    || !sha.matches("[0-9a-f]{64}")) {
                throw new IOException("bad manifest");
            }
            // A missing version_code reads as 0, so it also yields null.
            long code = o.optLong("version_code");
            // Nothing newer than version code 105.
            if (code <= 105L) return null;
            return new Release(o.optString("version"), code, o.optString("notes"), url, sha);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Fetches the manifest directly; if that fails and a tunnel handle is given, retries the
     *  request through the tunnel. */
    public String fetchManifest(long tunnel) {
        try {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
                try {
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(15000);
                    c.setUseCaches(false);
                    c.setRequestProperty("User-Agent", SubscriptionLoader.INSTANCE.getUSER_AGENT());
                    // A non-200 status throws inside the same try, so it takes the tunnel path
                    // just as a network failure would.
                    if (c.getResponseCode() != 200) {
                        throw new IOException("http " + c.getResponseCode());
                    }
                    InputStream in = c.getInputStream();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charsets.UTF_8), 8192)) {
                        return TextStreamsKt.readText(reader);
                    }
                } finally {
                    // This runs before the catch below, so the direct connection is released
                    // before any tunnel retry.
                    c.disconnect();
                }
            } catch (IOException direct) {
                if (tunnel == 0) throw direct;
                // The tunnel answer is parsed as JSON with status and body fields. A missing
                // status reads as 0 and throws "http 0", and a failure on this path is not
                // retried.
                JSONObject resp = new JSONObject(Vxcore.fetch(
                        tunnel, MANIFEST_URL, "proxy", "", 15_000L));
                if (resp.optInt("status") != 200) {
                    throw new IOException("http " + resp.optInt("status"));
                }
                return resp.optString("body");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Streams the APK into the cache and checks its hash; a file that fails is deleted. Other files
     *  in the cache directory are deleted first, and a file already there with the right hash is
     *  reused. */
    public File download(Context ctx, Release r, Function2<? super Long, ? super Long, Unit> progress) {
        try {
            File dir = new File(ctx.getCacheDir(), "updates");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // Each release gets its own file, for example version code 106 gives
            // updates/Obberia_106.apk.
            File dst = new File(dir, "Obberia_" + r.getCode() + ".apk");

            // Every other file in the directory is deleted first, so at most one APK is kept.
            // listFiles returns null when the directory cannot be listed, and cleanup is then
            // skipped.
            File[] stale = dir.listFiles();
            if (stale != null) {
                for (File f : stale) {
                    if (!Intrinsics.areEqual(f, dst)) //noinspection ResultOfMethodCallIgnored
                        f.delete();
                }
            }

            // A finished earlier download of the same release is reused without a request. A
            // partial file left by a failed stream fails this check and is overwritten below.
            if (dst.isFile() && Intrinsics.areEqual(sha256(dst), r.getSha256())) return dst;

            HttpURLConnection c = (HttpURLConnection) new URL(r.getUrl()).openConnection();
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                c.setRequestProperty("User-Agent", SubscriptionLoader.INSTANCE.getUSER_AGENT());
                if (c.getResponseCode() != 200) {
                    throw new IOException("http " + c.getResponseCode());
                }
                // This is -1 when the server sends no length, and that value goes to the progress
                // callback unchanged.
                long total = c.getContentLengthLong();
                try (InputStream in = c.getInputStream();
                     FileOutputStream out = new FileOutputStream(dst)) {
                    byte[] buf = new byte[65536];
                    long done = 0;
                    long lastEmit = 0;
                    int n;
                    while ((n = in.read(buf)) >= 0) {
                        out.write(buf, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // Report progress at most every 250 ms.
                        if (now - lastEmit >= 250) {
                            lastEmit = now;
                            progress.invoke(done, total);
                        }
                    }
                    // The final report after end of stream shows the full byte count even when the
                    // last chunk fell inside the 250 ms window.
                    progress.invoke(done, total);
                }
            } finally {
                c.disconnect();
            }

            if (!Intrinsics.areEqual(sha256(dst), r.getSha256())) {
                //noinspection ResultOfMethodCallIgnored
                dst.delete();
                throw new IOException("sha256 mismatch");
            }

            return dst;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads in 64 KiB chunks and returns 64 lowercase hex characters. %02x prints a negative byte
     * such as -1 as ff, so every byte gives exactly two digits.
     */
    private String sha256(File f) throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) >= 0) md.update(buf, 0, n);
        }
        byte[] h = md.digest();
        StringBuilder sb = new StringBuilder(64);
        for (byte b : h) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Maps the APK to a content URI from the provider's configured roots and opens the installer.
     * When the path cannot be resolved or no root contains it, the problem is only logged and no
     * installer appears.
     */
    public void install(Context ctx, File apk) {
        // getUriForFile maps the file to a content URI through the provider's configured roots:
        // find the most specific configured root that contains the canonical path
        // path of the file relative to the matching root
        // With root /x/cache/updates and file /x/cache/updates/a.apk the relative path is a.apk. A
        // root ending in / already includes the separator.
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", apk);
        } catch (IllegalArgumentException e) {
            Log.w("Updater", "Failed to find configured root that contains " + apk, e);
            return;
        }

        // NEW_TASK is needed because ctx need not be an Activity, and the read grant lets the
        // installer open the content URI.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception propagates as it is. The RuntimeException
        // return type only lets callers write throw rethrow(t) as a terminating statement.
        throw (T) thrown;
    }
}
