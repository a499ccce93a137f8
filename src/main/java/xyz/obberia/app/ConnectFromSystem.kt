package xyz.obberia.app

/**
 * Connects only if the backend is currently off or in error. Never throws.
 */
suspend fun connectFromSystem() {
    val idle = synchronized(Backend.lock) {
        Backend.conn.status == "off" || Backend.conn.status == "error"
    }
    // The lock is released before connecting, so the status may change in between.
    if (idle) try { Backend.connectTo(null, null) } catch (_: Throwable) {}
}
