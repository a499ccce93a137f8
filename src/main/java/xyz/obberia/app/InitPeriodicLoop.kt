/*
 * Loops forever every ten minutes, refreshing when due, checking expiry, and checking for updates
 * when stale.
 */
package xyz.obberia.app

import kotlinx.coroutines.delay
import xyz.obberia.app.SubscriptionKt.nowSecs

internal suspend fun initPeriodicLoop() {
    while (true) {
        delay(600_000)
        if (Backend.refreshDue()) runCatching { Backend.refresh() }
        Backend.checkExpiry()
        val now = nowSecs()
        val checked = synchronized(Backend.lock) { Backend.updateCheckedAt }
        // 6 * 3600 is 21600 seconds, six hours since updateCheckedAt.
        if (now - checked >= 6 * 3600) runCatching { Backend.checkUpdates() }
    }
}
