package xyz.obberia.app

import android.net.VpnService

internal suspend fun initAutoConnect() {
    if (Backend.settings.autoConnect) {
        // Only auto-connect when the VPN permission has already been granted
        if (VpnService.prepare(Backend.app) == null) runCatching { Backend.connectTo(null, null) }
    }
    // Refresh failures are swallowed so the expiry check and pinging still run.
    runCatching { Backend.refresh() }
    Backend.checkExpiry()
    Backend.pingAll()
}
