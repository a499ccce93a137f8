package xyz.obberia.app

/** Pings all servers after a subscription was added. */
suspend fun addSubscriptionPing() {
    // pingAll runs without a try/catch, so any failure propagates to the caller.
    Backend.pingAll()
}
