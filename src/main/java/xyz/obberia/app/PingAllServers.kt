/*
 * Launches one IO coroutine per server in the receiver scope and returns without awaiting them;
 * all share one semaphore.
 */
package xyz.obberia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

internal fun CoroutineScope.pingAllServers(servers: List<Pair<String, *>>, hash: Long, cached: Map<String, String>) {
    // At most 8 probes run at the same time
    val sem = Semaphore(8)
    // Only each pair's first element is used.
    servers.forEachIndexed { i, s ->
        launch(Dispatchers.IO) { pingOne(sem, hash, i, cached, s.first) }
    }
}
