package xyz.obberia.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.service.quicksettings.Tile
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.CoreShadow
import stubs.Platform
import stubs.Servers
import java.io.File

/** One test a job, each from its start as its user starts it. */
class JobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startInitsBackendAndOpensThePage() {
        // App's start: home address from the IP-info stand-in, the update check, the log, the geo dir.
        assertTrue(until { state().opt("home") is JSONObject && state().opt("update") is JSONObject })
        assertEquals("Amsterdam", state().getJSONObject("home").getString("city"))
        assertEquals("0.1.6", state().getJSONObject("update").getString("version"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Version 0.1.6", nm.getNotification(4).extras.getString("android.text"))
        // The first window focus offers the tile once.
        activity.onWindowFocusChanged(true)
        activity.onWindowFocusChanged(true)
        platformIdle()
        assertEquals(listOf(android.content.ComponentName(activity, VpnTile::class.java)), Platform.TileRequestShadow.requests)
        assertTrue(VxLog.read().any { it.contains("[app] start 0.1.5 on Android") })
        assertEquals(File(app.filesDir, "xray").absolutePath, CoreShadow.assetDir())
        // The page comes from the assets, and talks through VxNative.
        val web = shadowOf(activity.web)
        assertEquals("https://appassets.androidplatform.net/assets/ui/index.html", web.lastLoadedUrl)
        val page = web.webViewClient.shouldInterceptRequest(activity.web, stubs.Host.request(web.lastLoadedUrl))
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("VxNative.invoke"))
        assertNull(web.webViewClient.shouldInterceptRequest(activity.web, stubs.Host.request("http://appassets.androidplatform.net/assets/ui/index.html")))
        // Insets become CSS variables; back asks the page first.
        ViewCompat.dispatchApplyWindowInsets(
            activity.web.parent as android.view.View,
            WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 132, 0, 48)).build(),
        )
        assertTrue(activity.insetsJs.contains("'--sat','132.0px'") && activity.insetsJs.contains("'--sab','48.0px'"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("window.__vxBack?window.__vxBack():false", web.lastEvaluatedJavascript)
    }

    @Test
    fun subscriptionCommands() {
        val added = addSubscription()
        assertEquals(listOf("\"fetch\"", "\"servers\""), events("sub_step"))
        val sub = added.getJSONObject("sub")
        assertEquals("Obberia Demo", sub.getJSONObject("info").getString("title"))
        assertEquals(4, sub.getJSONArray("servers").length())
        val headers = Servers.lastHeaders.getValue("nimbal-shop.example")
        assertEquals(Backend.device.hwid, headers["x-hwid"])
        assertEquals("15", headers["x-ver-os"])
        assertEquals(SUB, value(call("get_sub_url")))
        assertTrue(call("refresh_subscription").first)
        assertTrue(until { events("ping").size >= 4 })
        assertTrue(JSONObject(call("remove_subscription").second).isNull("sub"))
        assertEquals(false to "\"no_subscription\"", call("refresh_subscription"))
    }

    @Test
    fun connectPingAndDisconnect() {
        addSubscription()
        assertEquals(true to "null", call("ping_servers"))
        // Each server answers through its own probe outbound, twice.
        assertTrue(until { events("ping").size >= 8 })
        val pings = state().getJSONObject("pings")
        assertEquals(4, pings.length())
        assertTrue(pings.keys().asSequence().none { pings.isNull(it) })
        assertEquals(true to "null", call("connect", """{"group":"DE"}"""))
        assertEquals("on", conn().getString("status"))
        assertTrue(conn().getString("server_id") in listOf(serverId("🇩🇪 Germany #1"), serverId("🇩🇪 Germany #2")))
        assertTrue(Platform.TunShadow.lastNetwork.containsAll(listOf("address 172.19.0.1/30", "route 0.0.0.0/0", "disallow xyz.obberia.app")))
        // The stats loop reports what the core counted; the exit's address arrives later.
        assertTrue(until { events("stats").any { JSONObject(it).getLong("up_total") > 0 } })
        assertTrue(until { conn().opt("exit") is JSONObject })
        assertEquals(true to "null", call("disconnect"))
        assertEquals("off", conn().getString("status"))
        assertTrue(until { VxVpnService.instance == null })
        assertEquals(0, Platform.FdShadow.openDetached())
        // Disconnected while the attempt waits for the service: its core is closed once.
        bridge.invoke(90, "connect", "{}")
        assertTrue(until { conn().getString("status") == "connecting" })
        Thread.sleep(1000)
        assertEquals(true to "null", call("disconnect"))
        assertTrue(until { VxVpnService.instance == null })
        assertFalse(VxLog.read().any { it.contains("is not running") })
    }

    @Test
    fun settingsLogsAndMistakes() {
        val s = JSONObject(call("set_settings", """{"patch":{"lang":"en","kill_switch":true,"mode":"proxy"}}""").second)
        assertEquals("en", s.getJSONObject("settings").getString("lang"))
        assertEquals("tun", s.getJSONObject("settings").getString("mode"))
        assertEquals("en", Backend.lang())
        assertTrue((value(call("get_logs")) as org.json.JSONArray).length() > 0)
        assertEquals(false to "\"invalid_url\"", call("add_subscription", """{"url":""}"""))
        assertEquals(false to "\"foreign_sub\"", call("add_subscription", """{"url":"https://example.com/abcdefgh"}"""))
        assertEquals(false to "\"device_limit\"", call("add_subscription", """{"url":"https://nimbal-shop.example/fullToken12"}"""))
        assertEquals(false to "\"unknown_command:nope\"", call("nope"))
        assertEquals(false to "\"no_server\"", call("connect"))
        assertEquals(true to "null", call("reclaim_proxy"))
        assertEquals(true to "null", call("window_close"))
    }

    @Test
    fun updateIsDownloadedCheckedAndInstalled() {
        // Until a check finds a release there is nothing to install.
        assertTrue(until { state().opt("update") is JSONObject })
        Backend::class.java.getDeclaredField("update").apply { isAccessible = true }.set(Backend, null)
        assertEquals(false to "\"no_update\"", call("install_update"))
        assertEquals(true to "null", call("check_for_updates"))
        assertEquals("0.1.6", state().getJSONObject("update").getString("version"))
        assertEquals(true to "null", call("install_update"))
        val progress = JSONObject(events("update_progress").last())
        assertEquals(progress.getLong("total"), progress.getLong("got"))
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("content://xyz.obberia.app.files/updates/Obberia_106.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun billingRequestAnswersTheDevicesState() {
        assertEquals(false to "\"unavailable\"", call("billing_request", """{"action":"resolve","data":{}}"""))
        addSubscription()
        val (ok, value) = call("billing_request", """{"action":"resolve","data":{}}""")
        assertTrue(ok)
        val reply = JSONObject(JSONTokener(value.removePrefix("JSON.parse(").removeSuffix(")")).nextValue() as String)
        assertEquals(false, reply.getBoolean("trusted"))
        assertTrue(reply.getString("device_name").matches(Regex("Android · [0-9A-F]{6}")))
        assertEquals(false to "\"unavailable\"", call("billing_request", """{"action":"order","data":{}}"""))
    }

    @Test
    fun bridgeHelpers() {
        bridge.clipboardWrite("https://nimbal-shop.example/x")
        assertEquals("https://nimbal-shop.example/x", bridge.clipboardRead())
        assertEquals("https://nimbal-shop.example/x", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        bridge.openUrl("http://example.com")
        bridge.openUrl("tg://resolve?domain=obberia")
        bridge.openVpnSettings()
        platformIdle()
        assertEquals(android.provider.Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals("tg://resolve?domain=obberia", shadowOf(activity).nextStartedActivity.data.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
        bridge.setLightSystemBars(true)
        bridge.chooseAppRoutes()
        Platform.TileRequestShadow.answer = 1
        bridge.addVpnTile()
        platformIdle()
        assertTrue(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(android.content.ComponentName(activity, VpnTile::class.java), Platform.TileRequestShadow.requests.last())
        assertEquals("Tile already added", ShadowToast.getTextOfLatestToast())
        bridge.invoke(99, "quit_app", "{}")
        platformIdle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tunnelRoutesAppsAndAnswersTheSystem() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "ru.sberbankmobile" })
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        addSubscription()
        // "only": the chosen app alone goes through the tunnel.
        app.getSharedPreferences("app-routing", 0).edit().putString("mode", "only")
            .putStringSet("packages", setOf("org.example.browser", "not.installed")).commit()
        assertTrue(call("connect").first)
        assertTrue(Platform.TunShadow.lastNetwork.contains("allow org.example.browser"))
        assertFalse(Platform.TunShadow.lastNetwork.any { it.startsWith("disallow") })
        // The foreground notification's Disconnect action.
        assertEquals("Connecting…", shadowOf(VxVpnService.instance!!).lastForegroundNotification.extras.getString("android.title"))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Protected", notification.extras.getString("android.title"))
        notification.actions.single().actionIntent.send()
        assertTrue(until { conn().getString("status") == "off" && VxVpnService.instance == null })
        // Default mode keeps the app and the installed Russian apps out; always-on starts from the system.
        app.getSharedPreferences("app-routing", 0).edit().putString("mode", "default").commit()
        app.startService(Intent(app, VxVpnService::class.java).setAction("android.net.VpnService"))
        assertTrue(until { conn().getString("status") == "on" })
        assertTrue(Platform.TunShadow.lastNetwork.containsAll(listOf("disallow xyz.obberia.app", "disallow ru.sberbankmobile")))
        VxVpnService.instance!!.onRevoke()
        assertTrue(until { conn().getString("status") == "off" })
    }

    @Test
    fun quickSettingsTileConnectsAndDisconnects() {
        addSubscription()
        val tile = Robolectric.buildService(VpnTile::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(TileConnectActivity::class.java.name, started.component!!.className)
        // The tile's helper asks for the VPN permission; the user allows it.
        ShadowVpnService.setPrepareResult(Intent())
        val helper = Robolectric.buildActivity(TileConnectActivity::class.java, started).setup().get()
        stubs.Host.watch(helper)
        assertTrue(until { conn().getString("status") == "on" && helper.isFinishing })
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertTrue(until { conn().getString("status") == "off" })
    }

    @Test
    fun deadServerIsReplacedByTheHealthLoop() {
        addSubscription()
        val de1 = serverId("🇩🇪 Germany #1")
        assertTrue(call("connect", """{"serverId":"$de1"}""").first)
        Servers.closeVpn(24001)
        try {
            val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
            assertTrue(until(40_000) { nm.getNotification(6) != null })
            assertEquals("on", conn().getString("status"))
            assertEquals(serverId("🇩🇪 Germany #2"), conn().getString("server_id"))
            val note = nm.getNotification(6)
            assertEquals("Germany #1 → Germany #2", note.extras.getString("android.text"))
        } finally {
            Servers.openVpn(24001)
        }
    }

    @Test
    fun consentRefusedEndsTheConnect() {
        addSubscription()
        ShadowVpnService.setPrepareResult(Intent())
        stubs.Host.consent = false
        assertEquals(false to "\"vpn_denied\"", call("connect"))
        assertEquals("vpn_denied", conn().getString("error"))
    }

    @Test
    fun notificationsFollowTheLanguage() {
        Notify.channels(app, "ru")
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals("VPN-подключение", nm.getNotificationChannel("vpn").name)
        Notify.show(app, "en", true, false, Notify.Note.Switched("Germany #1", "Netherlands"))
        val n = shadowOf(nm).getNotification(6)
        assertEquals("Server switched", n.extras.getString("android.title"))
        assertEquals("Germany #1 → Netherlands", n.extras.getString("android.text"))
        assertEquals("notes", n.channelId)
        Notify.show(app, "ru", true, true, Notify.Note.Update("0.1.6"))
        assertEquals("notes_quiet", shadowOf(nm).getNotification(4).channelId)
        assertEquals("Версия 0.1.6", shadowOf(nm).getNotification(4).extras.getString("android.text"))
    }

    private fun platformIdle() = stubs.Host.pump()
}
