/*
 * Holds shared JSON and time helpers used by Settings and SubInfo.
 */
package xyz.obberia.app;

import org.json.JSONObject;

public final class SubscriptionKt {
    public static final long nowSecs() {
        // Integer division drops the milliseconds, so 1999 ms gives 1 second.
        return System.currentTimeMillis() / 1000;
    }

    // Returns null for missing, null or empty values.
    public static final String optStringOrNull(JSONObject object, String key) {
        // isNull covers both a missing key and an explicit JSON null.
        if (object.isNull(key)) {
            return null;
        }
        String value = object.optString(key);
        if (value.length() > 0) {
            return value;
        }
        return null;
    }
}
