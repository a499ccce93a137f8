package xyz.obberia.app

// Suspends until the VPN service reports that it is ready.
private suspend fun vpnReadyWait() = VxVpnService.ready.await()
