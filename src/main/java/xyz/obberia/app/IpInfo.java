/*
 * Immutable record of an IP lookup result, holding address, country code, city and coordinates,
 * with toJson for serialization.
 */
package xyz.obberia.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class IpInfo {
    private final String city;
    private final String countryCode;
    private final String ip;
    private final double lat;
    private final double lon;

    public IpInfo(String ip, String countryCode, String city, double lat, double lon) {
        this.ip = ip;
        this.countryCode = countryCode;
        this.city = city;
        this.lat = lat;
        this.lon = lon;
    }

    public final String getCity() {
        return this.city;
    }

    public final String getCountryCode() {
        return this.countryCode;
    }

    public final String getIp() {
        return this.ip;
    }

    public final double getLat() {
        return this.lat;
    }

    public final double getLon() {
        return this.lon;
    }

    /**
     * Writes the fields under keys ip, country_code, city, lat and lon. org.json drops a key whose
     * value is null and throws JSONException for a NaN or infinite coordinate.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("ip", this.ip).put("country_code", this.countryCode).put("city", this.city).put("lat", this.lat).put("lon", this.lon);
        return put;
    }
}
