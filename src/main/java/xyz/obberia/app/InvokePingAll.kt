/*
 * Delegates to Backend.pingAll; exceptions are not caught here.
 */
package xyz.obberia.app

private suspend fun invokePingAll() {
    Backend.pingAll()
}
