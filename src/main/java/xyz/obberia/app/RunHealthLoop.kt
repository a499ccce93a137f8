package xyz.obberia.app

/** Runs the backend's health loop for the given generation, like [runStatsLoop]. */
suspend fun runHealthLoop(generation: Long, key: Long) {
    // Returns only when healthLoop returns; its exceptions propagate to the caller unchanged.
    Backend.healthLoop(generation, key)
}
