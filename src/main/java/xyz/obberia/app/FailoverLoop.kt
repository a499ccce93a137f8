package xyz.obberia.app

/** Processes queued failover requests one at a time. */
suspend fun failoverLoop() {
    // Requests are handled in order; the next starts only after failover returns.
    for ((id, host) in Backend.failoverRequests) Backend.failover(id, host)
}
