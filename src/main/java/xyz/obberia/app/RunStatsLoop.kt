package xyz.obberia.app

/** Runs the backend's stats loop for the given generation. */
suspend fun runStatsLoop(generation: Long, key: Long) {
    // Returns only when statsLoop returns; its exceptions propagate to the caller unchanged.
    Backend.statsLoop(generation, key)
}
