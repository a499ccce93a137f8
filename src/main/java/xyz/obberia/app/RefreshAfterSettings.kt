/*
 * Suspends the caller while Backend.refreshHome runs, and its result is not returned.
 */
package xyz.obberia.app

private suspend fun refreshAfterSettings() {
    Backend.refreshHome()
}
