/*
 * Latency samples per server id, the latest last. Backend guards it with its lock.
 */
package xyz.obberia.app

import org.json.JSONArray
import org.json.JSONObject

class Pings {
    private val samples = LinkedHashMap<String, ArrayDeque<Int?>>()

    /** Keeps the last KEEP samples; null is a probe that got no answer. */
    fun record(id: String, ms: Int?) {
        val list = samples.getOrPut(id) { ArrayDeque() }
        if (list.size >= KEEP) list.removeFirst()
        list.addLast(ms)
    }

    fun clear() = samples.clear()

    fun retain(ids: Set<String>) {
        samples.keys.retainAll(ids)
    }

    /**
     * Lower is better: the latest answer's ms. A server never measured comes after every answer,
     * and one whose latest probe failed comes last.
     */
    fun rank(id: String): Int {
        val list = samples[id] ?: return UNKNOWN
        return list.lastOrNull() ?: FAILED
    }

    /** id -> the latest ms, or null when it failed. */
    fun toJson(): JSONObject {
        val out = JSONObject()
        for ((id, list) in samples) out.put(id, list.lastOrNull() ?: JSONObject.NULL)
        return out
    }

    /** The ids whose recent samples hold both answers and failures. */
    fun unstableJson(): JSONArray =
        JSONArray(samples.filterValues { list -> list.any { it == null } && list.any { it != null } }.keys)

    private companion object {
        const val KEEP = 4
        const val UNKNOWN = Int.MAX_VALUE - 1
        const val FAILED = Int.MAX_VALUE
    }
}
