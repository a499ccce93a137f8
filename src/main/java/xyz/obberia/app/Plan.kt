package xyz.obberia.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot of what a connection attempt needs: its generation, the target [server],
 * routing rules, optional DNS config, the previous pending value and the server's
 * own settings.
 */
class Plan(
    val gen: Long,
    val server: Server,
    val rules: JSONArray,
    val dns: JSONObject?,
    val oldPending: Long,
    val own: Settings,
)
