/*
 * Suspends the caller until VxVpnService.ready is awaited, then returns its result.
 */
package xyz.obberia.app

private suspend fun awaitVpnReady() = VxVpnService.ready.await()
