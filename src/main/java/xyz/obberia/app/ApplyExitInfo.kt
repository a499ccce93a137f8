package xyz.obberia.app

/** Looks up the exit's info and stores it on the current connection. */
suspend fun applyExitInfo(key: Long, lang: String, generation: Long) {
    val info = Net.exitInfo(key, lang) ?: return
    synchronized(Backend.lock) {
        if (Backend.gen != generation) return // stale: ignore results of an old link
        Backend.conn = Backend.conn.copy(exit = info)
    }
    // Runs outside the lock; null info or a stale generation skips it.
    Backend.emitState()
}
