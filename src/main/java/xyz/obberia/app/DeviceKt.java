/*
 * Derives a device identity: a stable 32-hex-char id hashed from ANDROID_ID, the OS release
 * string, and a display name. deviceInfo reads system settings and Build fields, hashes through
 * sha256Hex, and passes id, release and name to DeviceInfo in that order.
 */
package xyz.obberia.app;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.Locale;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class DeviceKt {
    public static final DeviceInfo deviceInfo(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String androidId = Settings.Secure.getString(contentResolver, "android_id");
        if (androidId == null) {
            androidId = "";
        }
        // The id is the first 32 hex chars, 128 bits, of SHA-256 over "obberia:" plus ANDROID_ID.
        // Devices with no ANDROID_ID all get the same id.
        String id = StringsKt.take(sha256Hex("obberia:" + androidId), 32);
        String nameSetting = Settings.Global.getString(contentResolver, "device_name");
        // The setting is trimmed, so a blank name counts as unset.
        String name = nameSetting != null ? StringsKt.trim((CharSequence) nameSetting).toString() : null;
        // fall back to "Manufacturer Model" when no device name is set
        if (name == null || name.length() <= 0) {
            String model = Build.MANUFACTURER;
            // Example: manufacturer acme and model X1 give the name Acme X1. Only the first letter
            // is changed.
            if (model.length() > 0) {
                String upperCase = String.valueOf(model.charAt(0)).toUpperCase(Locale.ROOT);
                model = upperCase + model.substring(1);
            }
            name = new StringBuilder(model).append(" ").append(Build.MODEL).toString();
        }
        // A missing release string becomes empty rather than null.
        String str = Build.VERSION.RELEASE;
        if (str == null) {
            str = "";
        }
        return new DeviceInfo(id, str, name);
    }

    /**
     * Hashes the UTF-8 bytes of input with SHA-256 and returns 64 lowercase hex chars. Any failure
     * is rethrown unchanged through sneakyThrow.
     */
    public static final String sha256Hex(String input) {
        try {
            byte[] bytes = input.getBytes(Charsets.UTF_8);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(bytes);
            StringBuilder out = new StringBuilder();
            for (byte b : digest) {
                out.append(hexByte(b));
            }
            return out.toString();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static final CharSequence hexByte(byte b) {
        // %02x formats a negative byte as its unsigned value, so -1 becomes ff and each byte
        // yields exactly two chars.
        return String.format("%02x", b);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original throwable propagates as is. The
        // declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
