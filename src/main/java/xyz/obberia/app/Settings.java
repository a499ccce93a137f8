/*
 * Holds the app's user settings as one JSON object whose keys are fixed by a built-in defaults
 * table. Companion.from starts from a fresh copy of the defaults and copies in only the stored
 * values whose keys the table knows. Typed getters read the object with fallbacks, so a missing or
 * wrong-typed value yields a default rather than an error. The with methods return a new Settings
 * built from a copy and never change the current one. Every result goes back through from, which
 * filters keys and pins "mode".
 */
package xyz.obberia.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Settings {
    /**
     * Shared holder for the defaults and the from factory; only it calls the private constructor
     * through the marker overload.
     */
    public static final Companion Companion = new Companion(null);
    private final JSONObject json;

    public static final class Companion {
        /**
         * Builds a new object on each call, so from and with can change the result without
         * touching any shared state; its key set also decides which keys are kept anywhere else in
         * this class.
         */
        private final JSONObject getDEFAULTS() throws JSONException {
            return new JSONObject()
                    .put("lang", "")
                    .put("mode", "tun")
                    .put("kill_switch", false)
                    .put("auto_connect", false)
                    .put("auto_failover", true)
                    .put("notifications", true)
                    .put("expiry_notice_day", 0)
                    .put("favorites", new JSONArray())
                    .put("route_proxy", new JSONArray())
                    .put("route_direct", new JSONArray())
                    .put("last_server", JSONObject.NULL);
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Settings from(JSONObject raw) {
            try {
                // Defaults come first so that a key absent from raw keeps its default; for
                // example, raw {"lang":"de","mode":"x","foo":1} gives lang "de", mode "tun", and
                // foo is dropped.
                JSONObject out = getDEFAULTS();
                if (raw != null) {
                    Iterator keys = raw.keys();
                    while (keys.hasNext()) {
                        String str = (String) keys.next();
                        // "mode" is never taken from stored settings
                        if (out.has(str) && !"mode".equals(str)) {
                            // Values are copied as found with no type check; the getters' opt
                            // calls absorb wrong types later.
                            out.put(str, raw.get(str));
                        }
                    }
                }
                // A null raw, as loadSettings passes when no file could be read, yields the plain
                // defaults.
                return new Settings(out, null);
            } catch (JSONException e) {
                // JSONException leaves as an unchecked throw, so callers need no catch clause.
                throw sneakyThrow(e);
            }
        }
    }

    /** Companion.from for Kotlin callers, which can't reach the Companion field. */
    public static Settings from(JSONObject raw) {
        return Companion.from(raw);
    }

    private Settings(JSONObject json) {
        this.json = json;
    }

    public Settings(JSONObject json, DefaultConstructorMarker marker) {
        this(json);
    }

    public final JSONObject getJson() {
        return this.json;
    }

    public final String getLang() {
        return this.json.optString("lang");
    }

    public final boolean getKillSwitch() {
        return this.json.optBoolean("kill_switch");
    }

    public final boolean getAutoConnect() {
        return this.json.optBoolean("auto_connect");
    }

    public final boolean getAutoFailover() {
        // The true fallback matches the default table and applies when the value is absent or not
        // a boolean.
        return this.json.optBoolean("auto_failover", true);
    }

    public final boolean getNotifications() {
        return this.json.optBoolean("notifications", true);
    }

    public final long getExpiryNoticeDay() {
        return this.json.optLong("expiry_notice_day");
    }

    /**
     * The default JSON null, a missing key and an empty string all come back as null.
     */
    public final String getLastServer() {
        return SubscriptionKt.optStringOrNull(this.json, "last_server");
    }

    /**
     * Unlike the route lists, entries are kept even when blank, and order and duplicates are
     * preserved.
     */
    public final List<String> getFavorites() {
        JSONArray array = this.json.optJSONArray("favorites");
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    /**
     * Shared reader for the two route lists; a missing or non-array value gives an empty,
     * unmodifiable list.
     */
    private final List<String> strings(String key) {
        JSONArray array = this.json.optJSONArray(key);
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            String name = array.optString(i);
            // blank entries are skipped, others are kept as they are
            boolean blank = true;
            for (int j = 0; j < name.length(); j++) {
                char c = name.charAt(j);
                if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                    blank = false;
                    break;
                }
            }
            if (!blank) {
                list.add(name);
            }
        }
        return list;
    }

    public final List<String> getRouteProxy() {
        return strings("route_proxy");
    }

    public final List<String> getRouteDirect() {
        return strings("route_direct");
    }

    public final Settings with(JSONObject patch) {
        try {
            // The string round trip produces a separate copy, so the merge never changes this
            // instance's object.
            JSONObject merged = new JSONObject(this.json.toString());
            Iterator keys = patch.keys();
            while (keys.hasNext()) {
                String k = (String) keys.next();
                // Keys absent from the defaults are ignored, so a patch cannot add unknown
                // settings.
                if (Companion.getDEFAULTS().has(k)) {
                    merged.put(k, patch.get(k));
                }
            }
            // Running through from again resets "mode" to its default, so with cannot change that
            // key.
            return Companion.from(merged);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final Settings with(String key, Object value) {
        try {
            // JSONObject.put with a null value would remove the key, so null is stored as JSON
            // null; with("last_server", null) thus clears the server, and getLastServer then
            // returns null.
            JSONObject put = new JSONObject().put(key, value != null ? value : JSONObject.NULL);
            return with(put);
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
