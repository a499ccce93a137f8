/*
 * Links the WebView page to the native app. Page calls arrive through the JavascriptInterface
 * methods, which run off the main thread, so activity work is posted with runOnUiThread. Most
 * commands go to Backend.invoke on a background coroutine, and the page's pending call is settled
 * later by evaluating window.__vx.done with the same id. All script injection, including emit's
 * events, goes through eval.
 */
package xyz.obberia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// JavaScript interface of the WebView UI. Inbound: invoke(callId, cmd, args), answered later
// through window.__vx.done. Outbound: events through window.__vx.emit.
class Bridge(
    private val activity: MainActivity,
    private val web: WebView,
) {
    /**
     * SupervisorJob keeps one failing command from cancelling the others, and Dispatchers.IO keeps
     * Backend work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * WebView methods must run on the WebView's own thread, so the script is posted there instead
     * of being evaluated directly from a binder or IO thread.
     */
    private fun eval(js: String) = web.post { web.evaluateJavascript(js, null) }

    // obberia: done(id,...) loses the call if __vx is not ready at this instant.
    private fun resolve(
        id: Int,
        ok: Boolean,
        value: String,
    ) = eval("window.__vx&&window.__vx.done($id,$ok,$value)")

    // Turns a command result into a JavaScript literal; null and Unit become null.
    private fun toJs(o: Any?): String =
        when (o) {
            // Unit covers commands that return nothing. Other objects go through toString and
            // quoting, so the text abc becomes the JS string "abc".
            null, Unit -> "null"
            is JSONObject, is JSONArray -> o.toString()
            is Boolean, is Number -> o.toString()
            else -> JSONObject.quote(o.toString())
        }

    @JavascriptInterface
    fun addVpnTile() =
        activity.runOnUiThread {
            activity.requestVpnTile(true)
        }

    @JavascriptInterface
    fun chooseAppRoutes() = activity.runOnUiThread { AppRouting.show(activity) }

    /**
     * Returns an empty string when there is no clip or the clip has no items, and only the first
     * item is coerced to text.
     */
    @JavascriptInterface
    fun clipboardRead(): String =
        activity.getSystemService(ClipboardManager::class.java)
            .primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            ?.coerceToText(activity)?.toString() ?: ""

    @JavascriptInterface
    fun clipboardWrite(text: String) {
        activity.getSystemService(ClipboardManager::class.java).setPrimaryClip(
            ClipData.newPlainText("Obberia", text),
        )
    }

    /**
     * Only the event name is quoted, so data is inserted as raw script and must already be a valid
     * JS expression, such as JSON text.
     */
    fun emit(
        event: String,
        data: String,
    ) = eval("window.__vx&&window.__vx.emit(${JSONObject.quote(event)},$data)")

    /**
     * Every command except quit_app settles its id exactly once, with either ok true or ok false.
     */
    @JavascriptInterface
    fun invoke(
        id: Int,
        cmd: String,
        args: String,
    ) {
        // Closing the window only moves the task to the background.
        if (cmd == "window_close") {
            activity.runOnUiThread { activity.moveTaskToBack(true) }
            // The answer is queued right away and does not wait for the task to move back.
            resolve(id, true, "null")
            return
        }
        // Disconnects synchronously before the task is removed; no answer is sent.
        if (cmd == "quit_app") {
            Backend.disconnectNow()
            activity.runOnUiThread { activity.finishAndRemoveTask() }
            return
        }
        scope.launch {
            try {
                // Oversized billing requests are refused.
                if (cmd == "billing_request" && args.length > 1024) throw CmdError("unavailable")
                // Empty args become an empty object. Malformed JSON throws here and reaches the
                // generic handler, which reports its message.
                val out = Backend.invoke(cmd, JSONObject(args.ifEmpty { "{}" }))
                if (cmd == "billing_request") {
                    // Passed as a quoted string and parsed in JS; U+2028 and U+2029 are
                    // escaped because they are line terminators in JS source.
                    val quoted = JSONObject.quote((out as JSONObject).toString())
                        .replace("\u2028", "\\u2028")
                        .replace("\u2029", "\\u2029")
                    // A result that is not a JSONObject fails the cast and ends as an
                    // "unavailable" error.
                    resolve(id, true, "JSON.parse($quoted)")
                } else {
                    resolve(id, true, toJs(out))
                }
            } catch (e: CmdError) {
                // A CmdError sends only its code to the page, as a quoted string.
                resolve(id, false, JSONObject.quote(e.code))
            } catch (e: Exception) {
                // Billing failures are collapsed to "unavailable" and are not logged.
                if (cmd == "billing_request") {
                    resolve(id, false, JSONObject.quote("unavailable"))
                } else {
                    VxLog.app("command $cmd failed: $e")
                    // Falls back to the class name when there is no message, so a bare
                    // NullPointerException is reported as "NullPointerException".
                    resolve(id, false, JSONObject.quote(e.message ?: e.javaClass.simpleName))
                }
            }
        }
    }

    // Only https and tg links are opened.
    @JavascriptInterface
    fun openUrl(url: String) {
        val u = Uri.parse(url)
        // The comparison is exact and case-sensitive, and a URL without a scheme gives null, which
        // is rejected.
        if (u.scheme != "https" && u.scheme != "tg") return
        activity.runOnUiThread {
            try {
                // Failures such as no app handling the link are swallowed without any report to
                // the page.
                activity.startActivity(Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun openVpnSettings() =
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
            } catch (_: Exception) {
                // Used only when the VPN settings screen cannot be started.
                activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
        }

    // Switches status and navigation bar icons between light and dark appearance.
    @JavascriptInterface
    fun setLightSystemBars(light: Boolean) =
        activity.runOnUiThread {
            val window = activity.window
            // Passing true gives dark icons for a light background, and false gives light icons.
            val ctl = WindowCompat.getInsetsController(window, window.decorView)
            ctl.isAppearanceLightStatusBars = light
            ctl.isAppearanceLightNavigationBars = light
        }
}
