/*
 * Passes the possibly null id to Backend.connectTo, with null as the second argument.
 */
package xyz.obberia.app

private suspend fun connectToServer(id: String?) {
    Backend.connectTo(id, null)
}
