/*
 * Probes one server under a semaphore permit, records the result under Backend.lock, then emits a
 * ping event.
 */
package xyz.obberia.app

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

internal suspend fun pingOne(sem: Semaphore, hash: Long, i: Int, cached: Map<String, String>, id: String) {
    sem.withPermit {
        // Probes the cached entry for id, else id itself.
        val ms = Backend.probeOne(hash, "p$i", cached[id] ?: id)
        synchronized(Backend.lock) { Backend.pings.record(id, ms) }
        Backend.emit("ping", JSONObject().put("id", id).put("ms", ms ?: JSONObject.NULL).toString())
    }
}
