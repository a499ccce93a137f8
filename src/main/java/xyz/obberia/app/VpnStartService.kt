package xyz.obberia.app

import android.content.Intent
import android.os.Build

// Android 8+ only lets a foreground service be started this way from the background.
private fun vpnStartService(i: Intent) = if (Build.VERSION.SDK_INT >= 26) Backend.app.startForegroundService(i) else Backend.app.startService(i)
