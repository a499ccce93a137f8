/*
 * Immutable record of a subscription's metadata: title, upload, download and total counters, an
 * optional expiry, optional announce and link strings, an update interval, and an updated-at time
 * in seconds. fromJson reads each field with its own fallback, and toJson writes the same keys,
 * storing absent optional values as JSON null so a round trip brings them back as null. The masked
 * constructor applies per-parameter defaults, and the no-argument constructor uses it to set every
 * default at once.
 */
package xyz.obberia.app;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SubInfo {
    public static final Companion Companion = new Companion(null);
    private final String announce;
    private final long download;
    private final Long expire;
    private final String supportUrl;
    private final String title;
    private final long total;
    private final int updateIntervalH;
    private final long updatedAt;
    private final long upload;
    private final String webPageUrl;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * When fields are missing: the title becomes "Obberia VPN", the counters 0, the interval 12
         * and updated_at 0. It is 0 here and not the current time, unlike the defaulting
         * constructor.
         */
        public final SubInfo fromJson(JSONObject o) {
            String optString = o.optString("title", "Obberia VPN");
            long optLong = o.optLong("upload");
            long optLong2 = o.optLong("download");
            long optLong3 = o.optLong("total");
            // isNull is true for a missing key and for JSON null alike, so both give a null
            // expire; any other value goes through optLong.
            return new SubInfo(optString, optLong, optLong2, optLong3, o.isNull("expire") ? null : Long.valueOf(o.optLong("expire")), SubscriptionKt.optStringOrNull(o, "announce"), SubscriptionKt.optStringOrNull(o, "support_url"), SubscriptionKt.optStringOrNull(o, "web_page_url"), o.optInt("update_interval_h", 12), o.optLong("updated_at"));
        }
    }

    public SubInfo() {
        // Mask 1023 has all ten bits set, so every argument passed here is ignored: the title gets
        // its default, the counters 0, the interval 12, and updatedAt the current nowSecs().
        this((String) null, 0, 0, 0, (Long) null, (String) null, (String) null, (String) null, 0, 0, 1023, (DefaultConstructorMarker) null);
    }

    public SubInfo(String title, long upload, long download, long total, Long expire, String announce, String supportUrl, String webPageUrl, int updateIntervalH, long updatedAt) {
        this.title = title;
        this.upload = upload;
        this.download = download;
        this.total = total;
        this.expire = expire;
        this.announce = announce;
        this.supportUrl = supportUrl;
        this.webPageUrl = webPageUrl;
        this.updateIntervalH = updateIntervalH;
        this.updatedAt = updatedAt;
    }

    // Each bit of mask selects the default value for the matching parameter.
    public SubInfo(String title, long upload, long download, long total, Long expire, String announce, String supportUrl, String webPageUrl, int updateIntervalH, long updatedAt, int mask, DefaultConstructorMarker marker) {
        // Bits run in parameter order from 1 for the title to 512 for updatedAt; for example, mask
        // 768 (256 + 512) keeps the given title and counters but uses interval 12 and the current
        // time.
        this((mask & 1) != 0 ? "Obberia VPN" : title, (mask & 2) != 0 ? 0L : upload, (mask & 4) != 0 ? 0L : download, (mask & 8) != 0 ? 0L : total, (mask & 16) != 0 ? null : expire, (mask & 32) != 0 ? null : announce, (mask & 64) != 0 ? null : supportUrl, (mask & 128) != 0 ? null : webPageUrl, (mask & 256) != 0 ? 12 : updateIntervalH, (mask & 512) != 0 ? SubscriptionKt.nowSecs() : updatedAt);
    }

    public final String getTitle() {
        return this.title;
    }

    public final long getUpload() {
        return this.upload;
    }

    public final long getDownload() {
        return this.download;
    }

    public final long getTotal() {
        return this.total;
    }

    public final Long getExpire() {
        return this.expire;
    }

    public final String getAnnounce() {
        return this.announce;
    }

    public final String getSupportUrl() {
        return this.supportUrl;
    }

    public final String getWebPageUrl() {
        return this.webPageUrl;
    }

    public final int getUpdateIntervalH() {
        return this.updateIntervalH;
    }

    public final long getUpdatedAt() {
        return this.updatedAt;
    }

    public final JSONObject toJson() throws JSONException {
        // Optional fields are written as JSON null instead of being left out, which fromJson reads
        // back as null through isNull and optStringOrNull.
        JSONObject put = new JSONObject().put("title", this.title).put("upload", this.upload).put("download", this.download).put("total", this.total).put("expire", this.expire != null ? (Object) this.expire : JSONObject.NULL).put("announce", this.announce != null ? (Object) this.announce : JSONObject.NULL).put("support_url", this.supportUrl != null ? (Object) this.supportUrl : JSONObject.NULL).put("web_page_url", this.webPageUrl != null ? (Object) this.webPageUrl : JSONObject.NULL).put("update_interval_h", this.updateIntervalH).put("updated_at", this.updatedAt);
        return put;
    }
}
