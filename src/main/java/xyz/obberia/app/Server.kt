/*
 * One server of a subscription: its display fields and the outbound the core is given.
 */
package xyz.obberia.app

import org.json.JSONObject
import xyz.obberia.app.SubscriptionKt.optStringOrNull

/**
 * country is the first flag's code; exitCountry is the second flag's code of an LTE server, where
 * the traffic leaves.
 */
data class Server(
    val id: String,
    val remark: String,
    val name: String,
    val country: String,
    val exitCountry: String?,
    val lte: Boolean,
    val protocol: String,
    val outbound: JSONObject,
) {
    /** What the page gets: everything but the outbound. */
    fun toDto(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("remark", remark)
            .put("name", name)
            .put("country", country)
            .put("exit_country", exitCountry ?: JSONObject.NULL)
            .put("lte", lte)
            .put("protocol", protocol)

    fun toJson(): JSONObject = toDto().put("outbound", outbound)

    companion object {
        fun fromJson(o: JSONObject) = Server(
            o.getString("id"),
            o.optString("remark"),
            o.optString("name"),
            o.optString("country"),
            optStringOrNull(o, "exit_country"),
            o.optBoolean("lte"),
            o.optString("protocol"),
            o.getJSONObject("outbound"),
        )
    }
}
