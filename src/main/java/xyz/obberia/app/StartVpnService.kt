/*
 * Starts the intent's service through Backend.app, using startForegroundService on Android O and
 * later and startService on earlier versions.
 */
package xyz.obberia.app

import android.content.ComponentName
import android.content.Intent
import android.os.Build

internal fun startVpnService(intent: Intent): ComponentName? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Backend.app.startForegroundService(intent)
    else Backend.app.startService(intent)
