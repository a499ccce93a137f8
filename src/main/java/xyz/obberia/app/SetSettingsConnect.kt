/*
 * Hands the server id to Backend.connectTo with a null second argument.
 */
package xyz.obberia.app

// Connects to the server chosen in the settings.
private suspend fun setSettingsConnect(id: String) {
    Backend.connectTo(id, null)
}
