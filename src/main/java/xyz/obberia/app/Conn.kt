/*
 * Holds the connection state and turns it into the JSON object the UI reads.
 */
package xyz.obberia.app

import org.json.JSONObject

/**
 * The defaults describe a disconnected state: status "off" with nothing else set.
 */
data class Conn(
    val status: String = "off",
    val serverId: String? = null,
    val since: Long? = null,
    val exit: IpInfo? = null,
    val error: String? = null,
    val blocked: Boolean = false,
) {
    /**
     * Null fields become JSONObject.NULL so every key is always present, and proxy_taken is always
     * null.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("status", status)
            .put("server_id", serverId ?: JSONObject.NULL)
            .put("since", since ?: JSONObject.NULL)
            .put("exit", exit?.toJson() ?: JSONObject.NULL)
            .put("error", error ?: JSONObject.NULL)
            .put("proxy_taken", JSONObject.NULL)
            .put("blocked", blocked)
}
