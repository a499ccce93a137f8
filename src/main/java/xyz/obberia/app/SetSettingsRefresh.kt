/*
 * Suspends until Backend.refreshHome completes, then returns without a value.
 */
package xyz.obberia.app

// Reloads the home screen data after the settings change.
private suspend fun setSettingsRefresh() {
    Backend.refreshHome()
}
