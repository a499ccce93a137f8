/*
 * Runs one update check, discarding any exception it throws.
 */
package xyz.obberia.app

private suspend fun initCheckUpdates() {
    runCatching { Backend.checkUpdates() }
}
