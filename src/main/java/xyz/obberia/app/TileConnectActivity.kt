/*
 * Requests VPN permission when needed, starts a connection through Backend, then closes itself.
 * onResume starts this once, guarded by a started flag saved across recreation; the permission
 * result returns through the launcher, and connect calls the backend on the IO dispatcher inside a
 * main scope that onDestroy cancels.
 * A recreation during connect leaves that scope running; the new instance checks and finishes.
 */
package xyz.obberia.app

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Helper that connects the VPN. Needed because [VpnService.prepare] may return
 * an intent that must be launched, with the result delivered back.
 */
class TileConnectActivity : ComponentActivity() {

    private val job = MainScope()
    /**
     * Set before prepare, so resuming after the permission dialog or after recreation does not
     * start a second request.
     */
    private var started = false
    /** Set when connect runs, and saved, so a recreated instance finishes instead of waiting. */
    private var connecting = false

    /**
     * A refused or cancelled permission closes the activity without connecting.
     */
    private val start = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res -> if (res.resultCode == RESULT_OK) connect() else finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        started = savedInstanceState?.getBoolean(KEY_STARTED) == true
        if (savedInstanceState?.getBoolean(KEY_CONNECTING) == true) connect()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) {
            job.cancel()
        }
    }

    override fun onResume() {
        super.onResume()
        if (started) {
            return
        }
        started = true
        val intent = VpnService.prepare(this)
        if (intent == null) connect() else start.launch(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_STARTED, started)
        outState.putBoolean(KEY_CONNECTING, connecting)
        super.onSaveInstanceState(outState)
    }

    private fun connect() {
        connecting = true
        job.launch {
            // Only connect when the VPN is not already up
            if (listOf("off", "error").contains(Backend.tileStatus())) {
                // Any failure from connectTo is swallowed, and the activity finishes either way.
                runCatching { withContext(Dispatchers.IO) { Backend.connectTo(null, null) } }
            }
            finish()
        }
    }

    private companion object {
        const val KEY_STARTED = "started"
        const val KEY_CONNECTING = "connecting"
    }
}
