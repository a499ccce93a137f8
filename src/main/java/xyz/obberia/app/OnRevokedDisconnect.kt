/*
 * Calls Backend.disconnectNow directly, without catching any exceptions.
 */
package xyz.obberia.app

private suspend fun onRevokedDisconnect() {
    Backend.disconnectNow()
}
