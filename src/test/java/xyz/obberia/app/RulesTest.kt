/*
 * Robolectric tests that each check one behaviour of the app's rules. Some call pure helpers
 * directly: settings and subscription parsing, URL checks, the routing config, ping ranking,
 * update and billing validation, the encrypted store and the log. Others drive the Backend
 * singleton through call, conn and state. They reach Backend's private fields core and sub by
 * reflection to force a core crash or a chosen expiry date. Tests that change shared state put it
 * back: the connect test reopens the server in finally, and the log test points VxLog back at the
 * data folder.
 */
package xyz.obberia.app

import android.app.NotificationManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Servers
import xyz.obberia.vxcore.Vxcore
import java.io.File
import java.io.IOException

/** The rules and branches the jobs rest on. */
class RulesTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a Server whose second and third fields are the id with "r" and "n" in front, so "a"
     * gives "ra" and "na". With lte set, the sixth field is true and the exit country is "FI";
     * otherwise the exit country is null.
     */
    private fun server(id: String, lte: Boolean = false) =
        Server(id, "r$id", "n$id", "DE", if (lte) "FI" else null, lte, "REALITY", JSONObject().put("protocol", "vless"))

    @Test
    fun settingsKeepKnownKeysAndTunMode() {
        // The input sets mode to "proxy", has an unknown key and has blank route_proxy entries.
        // The asserts show that from keeps only known keys, forces the mode to "tun", drops " "
        // and "", and turns auto failover on when it is absent.
        val s = Settings.from(JSONObject("""{"lang":"ru","mode":"proxy","bogus":1,"route_proxy":["a.com"," ",""]}"""))
        assertEquals("ru", s.lang)
        assertEquals("tun", s.json.getString("mode"))
        assertFalse(s.json.has("bogus"))
        assertEquals(listOf("a.com"), s.routeProxy)
        assertTrue(s.autoFailover)
        // The asserts show that with returns a new Settings and leaves s untouched, since
        // s.killSwitch stays false. A patch object cannot move the mode away from "tun" either.
        val t = s.with("last_server", "abc").with(JSONObject("""{"kill_switch":true,"mode":"proxy","x":2}"""))
        assertEquals("abc", t.lastServer)
        assertTrue(t.killSwitch)
        assertEquals("tun", t.json.getString("mode"))
        assertFalse(s.killSwitch)
        // Clearing a key with null keeps the key in the JSON, yet lastServer then reads as null.
        val cleared = t.with("last_server", null)
        assertTrue(cleared.json.has("last_server"))
        assertNull(cleared.lastServer)
    }

    @Test
    fun subscriptionJsonRoundTrips() {
        // Java's Companion field, which Kotlin can't name.
        val infos = SubInfo::class.java.getField("Companion").get(null) as SubInfo.Companion
        val subs = Subscription::class.java.getField("Companion").get(null) as Subscription.Companion
        // An empty object gives the defaults: a 12-hour update interval and no expiry.
        val defaults = infos.fromJson(JSONObject())
        assertEquals("Obberia VPN", defaults.title)
        assertEquals(12, defaults.updateIntervalH)
        assertNull(defaults.expire)
        val info = SubInfo("T", 1, 2, 3, 99L, "hi", null, "https://w", 6, 7)
        // The second server has an exit country and the first has none, so the round trip covers
        // both the null and the non-null case.
        val sub = Subscription("https://nimbal-shop.example/abcdefgh", info, listOf(server("a"), server("b", lte = true)), JSONArray(), null)
        val back = subs.fromJson(JSONObject(sub.toJson().toString()))
        // Comparing the serialized strings makes any field that fromJson or toJson drops or alters
        // fail the test.
        assertEquals(sub.toJson().toString(), back.toJson().toString())
        assertEquals(listOf("a", "b"), back.servers.map { it.id })
        assertEquals("vless", back.servers[0].outbound.getString("protocol"))
        assertNull(back.dns)
        // toDto leaves out the outbound config but keeps exit_country for a server that has one.
        assertFalse(server("a").toDto().has("outbound"))
        assertEquals("FI", server("b", lte = true).toDto().getString("exit_country"))
    }

    @Test
    fun subscriptionUrlsAreNormalizedAndChecked() {
        assertEquals("https://nimbal-shop.example/abc", SubscriptionLoader.normalizeUrl("  https://nimbal-shop.example/abc/json/ "))
        assertEquals("https://a.nimbal-main.example/t", SubscriptionLoader.normalizeUrl("https://a.nimbal-main.example/t"))
        // Plain http and an empty path give invalid_url. A host that merely starts with the
        // allowed name, or ends with it without a dot before it, gives foreign_sub. So the host
        // must match whole or as a dot-separated subdomain, not as a substring.
        for ((url, code) in listOf(
            "http://nimbal-shop.example/abc" to "invalid_url",
            "https://nimbal-shop.example/" to "invalid_url",
            "https://nimbal-shop.example.evil.com/abc" to "foreign_sub",
            "https://evilnimbal-shop.example/abc" to "foreign_sub",
        )) {
            // The URL is the assert message, so a failing case names itself.
            assertEquals(url, code, assertThrows(FetchError::class.java) { SubscriptionLoader.normalizeUrl(url) }.code)
        }
        // The header of the stand-in panel: traffic, expiry, title and announce, and the labels.
        val info = addSubscription().getJSONObject("sub")
        assertEquals(1048576, info.getJSONObject("info").getLong("upload"))
        assertEquals(1893456000, info.getJSONObject("info").getLong("expire"))
        assertEquals("Servers in Finland are back", info.getJSONObject("info").getString("announce"))
        val servers = info.getJSONArray("servers").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // The expected labels include an empty string, so a server without a protocol label is
        // kept, with "" as its label, rather than dropped.
        assertEquals(listOf("REALITY", "gRPC", "", "TROJAN"), servers.map { it.getString("protocol") })
        assertEquals(listOf("Germany #1", "Germany #2", "Netherlands #1", "Anti-jam #1"), servers.map { it.getString("name") })
        // The last server is the only one whose exit country differs from its country.
        assertEquals("RU" to "FI", servers[3].getString("country") to servers[3].getString("exit_country"))
    }

    @Test
    fun coreConfigKeepsRuleOrderAndFiltersRoutes() {
        // In the first panel rule only geosite:category-ru survives, and ext:x.dat:y and
        // geosite:netflix are dropped. The second rule, holding only geoip:us, disappears
        // entirely, as the expected shape below shows.
        val panel = JSONArray()
            .put(JSONObject("""{"type":"field","outboundTag":"direct","domain":["geosite:category-ru","ext:x.dat:y","geosite:netflix"]}"""))
            .put(JSONObject("""{"type":"field","outboundTag":"direct","ip":["geoip:us"]}"""))
        val out = JSONObject("""{"protocol":"vless","tag":"x"}""")
        // The proxy list mixes a mixed-case domain, a valid CIDR, a phrase with a space and a /33
        // prefix. The direct list holds an internationalized domain, an IPv4 address and an IPv6
        // address.
        val config = CoreConfig.INSTANCE.build(out, panel, null, listOf("Example.com", "10.0.0.0/8", "bad entry", "1.2.3.4/33"), listOf("пример.рф", "1.2.3.4", "::1"))
        val rules = config.getJSONObject("routing").getJSONArray("rules").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        // Each rule becomes its tag plus its first matcher among domain, ip, network and port, so
        // the one list comparison fixes both the order and the contents.
        val shape = rules.map { r -> r.getString("outboundTag") + " " + (r.optJSONArray("domain") ?: r.optJSONArray("ip") ?: r.opt("network") ?: r.opt("port")) }
        // The expected order has port 53 to dns-out first, then the block and private-range rules,
        // then the user's direct rules. The direct domain becomes ASCII punycode with a "domain:"
        // prefix, and the two IPs share one rule. Next come the user's proxy rules: the domain is
        // lowercased, the CIDR is kept, and "bad entry" and /32-plus-one are dropped. The filtered
        // panel rule, two fixed direct rules and the final tcp,udp catch-all to proxy follow.
        assertEquals(
            listOf(
                "dns-out 53", "block [\"172.19.0.2\"]", "direct [\"geoip:private\"]",
                "direct [\"domain:xn--e1afmkfd.xn--p1ai\"]", "direct [\"1.2.3.4\",\"::1\"]",
                "proxy [\"domain:example.com\"]", "proxy [\"10.0.0.0\\/8\"]",
                "direct [\"geosite:category-ru\"]",
                "direct [\"geosite:category-ru\",\"domain:bitrix.info\",\"domain:showip.net\"]", "direct [\"geoip:ru\"]",
                "proxy tcp,udp",
            ),
            shape,
        )
        assertEquals("proxy", config.getJSONArray("outbounds").getJSONObject(0).getString("tag"))
        // The config's outbound carries the tag "proxy", while the caller's object still says "x",
        // so build does not retag the object it was given.
        assertEquals("x", out.getString("tag"))
        assertEquals("UseIPv4", config.getJSONObject("dns").getString("queryStrategy"))
        val probe = CoreConfig.INSTANCE.probe(listOf(out, out)).getJSONArray("outbounds")
        // probe tags the outbounds p0, p1 in order and appends direct. Passing the same object
        // twice still yields two entries.
        assertEquals(listOf("p0", "p1", "direct"), (0 until probe.length()).map { probe.getJSONObject(it).getString("tag") })
    }

    @Test
    fun pingsRankAnswersThenUnknownThenFailures() {
        val p = Pings()
        // Here d has two answers, a has one, c is never recorded and b has only a failure.
        p.record("a", 50); p.record("b", null); p.record("d", 30); p.record("d", 40)
        // The sorted order puts answered servers first, by lower latency, then unknown ones, then
        // failures.
        assertEquals(listOf("d", "a", "c", "b"), listOf("a", "b", "c", "d").sortedBy { p.rank(it) })
        p.record("a", null); p.record("a", 20)
        // After a failure and an answer, a is the only unstable server. Neither d, with two
        // answers, nor b, with only a failure, counts as unstable.
        assertEquals(listOf("a"), (0 until p.unstableJson().length()).map { p.unstableJson().getString(it) })
        // A server with only failures serializes as JSON null.
        assertEquals(JSONObject.NULL, p.toJson().get("b"))
        p.retain(setOf("a"))
        assertEquals(1, p.toJson().length())
    }

    @Test
    fun connectFallsBackWithinTheGroupButNotFromAChosenServer() {
        addSubscription()
        val de1 = serverId("🇩🇪 Germany #1")
        // closeVpn makes that server refuse connections for this test. The finally block reopens
        // it so later tests can reach it.
        Servers.closeVpn(24001)
        try {
            // With an explicit serverId, connect does not fall back. It returns false with the
            // error code, and the status becomes "error".
            assertEquals(false to "\"server_unreachable\"", call("connect", """{"serverId":"$de1"}"""))
            assertEquals("error", conn().getString("status"))
            call("set_settings", """{"patch":{"last_server":"$de1"}}""")
            // Without an id, connect starts from last_server, and once that fails it moves on to
            // Germany #2 in the same group. The failed attempt is recorded as a null ping for de1.
            assertEquals(true to "null", call("connect"))
            assertEquals(serverId("🇩🇪 Germany #2"), conn().getString("server_id"))
            assertEquals(JSONObject.NULL, state().getJSONObject("pings").get(de1))
        } finally {
            Servers.openVpn(24001)
        }
    }

    @Test
    fun killSwitchKeepsTheBlockUntilLifted() {
        addSubscription()
        call("set_settings", """{"patch":{"kill_switch":true}}""")
        assertTrue(call("connect").first)
        // The core handle is read from Backend's private field and closed directly, so Backend
        // sees the core die without having stopped it.
        val core = Backend::class.java.getDeclaredField("core").apply { isAccessible = true }.getLong(Backend)
        Vxcore.close(core)
        assertTrue(until { conn().optString("error") == "core_crashed" })
        // With the kill switch on, the crash leaves the connection blocked and the VPN service
        // alive.
        assertTrue(conn().getBoolean("blocked"))
        assertNotNull(VxVpnService.instance)
        // Turning the kill switch off lifts the block, sets the status to "off" and lets the
        // service stop.
        call("set_settings", """{"patch":{"kill_switch":false}}""")
        assertFalse(conn().getBoolean("blocked"))
        assertEquals("off", conn().getString("status"))
        assertTrue(until { VxVpnService.instance == null })
    }

    @Test
    fun expiryNoticeOncePerDayWithinThreeDays() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Replaces Backend's private subscription with one whose expiry lies inSecs seconds from
        // now, in Unix seconds.
        fun expiring(inSecs: Long) = Backend::class.java.getDeclaredField("sub").apply { isAccessible = true }.set(
            Backend,
            Subscription(SUB, SubInfo("T", 0, 0, 0, System.currentTimeMillis() / 1000 + inSecs, null, null, null, 12, 0), listOf(server("a")), JSONArray(), null),
        )
        // At five days out, no notice (id 3) is posted.
        expiring(5 * 86400)
        Backend.checkExpiry()
        assertNull(nm.getNotification(3))
        // At 2.5 days out, the text reads 2, so the days left are rounded down: 216000 / 86400 =
        // 2.5 becomes 2.
        expiring(2 * 86400 + 43200)
        Backend.checkExpiry()
        assertEquals("Days left: 2", nm.getNotification(3).extras.getString("android.text"))
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A second check on the same day posts nothing, even after the notice was cancelled.
        Backend.checkExpiry()
        assertNull(nm.getNotification(3))
        // Clearing expiry_notice_day lets the next check post again. A past expiry then gives the
        // "expired" notice under id 2.
        call("set_settings", """{"patch":{"expiry_notice_day":0}}""")
        expiring(-10)
        Backend.checkExpiry()
        assertEquals("Subscription expired", nm.getNotification(2).extras.getString("android.title"))
    }

    @Test
    fun updaterChecksTheManifestAndTheDigest() {
        // A well-formed digest: 64 hex characters.
        val sha = "a".repeat(64)
        fun manifest(url: String, digest: String, code: Int) = """{"version":"9","version_code":$code,"url":"$url","sha256":"$digest"}"""
        // A host other than the allowed one is rejected, and so is a digest that is not 64 hex
        // characters (next line).
        assertThrows(IOException::class.java) { Updater.INSTANCE.parse(manifest("https://evil.example/a.apk", sha, 200)) }
        assertThrows(IOException::class.java) { Updater.INSTANCE.parse(manifest("https://nimbal-main.example/a.apk", "abc", 200)) }
        // Version code 105 gives null while 106 gives a release, so 105 counts as no update.
        assertNull(Updater.INSTANCE.parse(manifest("https://nimbal-main.example/a.apk", sha, 105)))
        val release = Updater.INSTANCE.parse(manifest("https://nimbal-main.example/app/obberia-0.1.6.apk", sha.uppercase(), 106))!!
        // An uppercase digest is stored lowercased.
        assertEquals(sha, release.sha256)
        // The downloaded file cannot match the made-up digest, so download throws "sha256
        // mismatch".
        val e = assertThrows(IOException::class.java) { Updater.INSTANCE.download(app, release) { _, _ -> } }
        assertEquals("sha256 mismatch", e.message)
        // Nothing is left in the updates folder, so a failed download removes its file.
        assertTrue(File(app.cacheDir, "updates").list()!!.isEmpty())
    }

    @Test
    fun billingAllowsOnlyKnownShapes() {
        // Internal members are called through their JVM names, which carry the module suffix $app.
        val b = Billing.INSTANCE
        val id = "0123456789abcdef0123456789abcdef"
        // Each action accepts only exact parameter shapes. pair takes none. quote allows renew for
        // 3 months but not 2, rejects a topup of 999, and allows a family change for 10 devices
        // but not a vpn change for 7.
        assertTrue(b.`allowed$app`("pair", emptyMap<String, Any>()))
        assertFalse(b.`allowed$app`("pair", mapOf("x" to 1)))
        assertTrue(b.`allowed$app`("quote", mapOf("operation" to "renew", "months" to 3)))
        assertFalse(b.`allowed$app`("quote", mapOf("operation" to "renew", "months" to 2)))
        assertFalse(b.`allowed$app`("quote", mapOf("operation" to "topup", "amount" to 999)))
        assertTrue(b.`allowed$app`("quote", mapOf("operation" to "change", "months" to 1, "plan" to "family", "devices" to 10)))
        assertFalse(b.`allowed$app`("quote", mapOf("operation" to "change", "months" to 1, "plan" to "vpn", "devices" to 7)))
        assertTrue(b.`allowed$app`("order", mapOf("quote_id" to id, "method" to "sbp", "confirm_downgrade" to false)))
        // The order id must be lowercase hex, so the uppercased id is refused. An unknown action
        // such as refund is refused too.
        assertFalse(b.`allowed$app`("status", mapOf("order_id" to id.uppercase())))
        assertFalse(b.`allowed$app`("refund", emptyMap<String, Any>()))
        // An error in a response must be a lowercase code, not free text.
        assertTrue(b.`publicResponse$app`("order", mapOf("ok" to false, "error" to "no_funds")))
        assertFalse(b.`publicResponse$app`("order", mapOf("ok" to false, "error" to "No funds")))
        val order = mapOf("ok" to true, "sandbox" to false, "order_id" to id, "operation" to "renew", "method" to "sbp",
            "amount" to 199, "status" to "pending", "expires_at" to 1)
        assertTrue(b.`publicResponse$app`("status", order))
        // A sandbox response is refused, as is the balance method combined with a topup operation.
        assertFalse(b.`publicResponse$app`("status", order + ("sandbox" to true)))
        assertFalse(b.`publicResponse$app`("status", order + mapOf("method" to "balance", "operation" to "topup")))
        // token gives the last path segment, and only for the subscription host.
        assertEquals("abcdefgh", b.`token$app`("https://nimbal-shop.example/abcdefgh"))
        assertNull(b.`token$app`("https://other.example/abcdefgh"))
    }

    @Test
    fun storeEncryptsTheSubscriptionAndKeepsSettings() {
        val dir = File(app.filesDir, "store-test")
        val store = Store(dir)
        val sub = Subscription(SUB, SubInfo("T", 1, 2, 3, null, null, null, null, 12, 5), listOf(server("a")), JSONArray(), JSONObject().put("servers", JSONArray()))
        store.saveSubscription(sub)
        // Reading the file as ISO-8859-1 maps every byte to a character, so a missing host name
        // shows the URL is not stored in plain text.
        assertFalse(File(dir, "subscription.bin").readText(Charsets.ISO_8859_1).contains("nimbal-shop"))
        assertEquals(sub.toJson().toString(), store.loadSubscription()!!.toJson().toString())
        store.saveSettings(Settings.from(JSONObject().put("lang", "en")))
        assertEquals("en", store.loadSettings().lang)
        // Four stray bytes make loadSubscription return null instead of throwing.
        File(dir, "subscription.bin").writeBytes(byteArrayOf(12, 1, 2, 3))
        assertNull(store.loadSubscription())
        // Saving null deletes the file.
        store.saveSubscription(null)
        assertFalse(File(dir, "subscription.bin").exists())
    }

    @Test
    fun logRotatesPastHalfAMegabyteAndReadsTheLastLines() {
        val dir = File(app.filesDir, "log-test").apply { mkdirs() }
        // Prefills the log with 600 KiB, past the 512 KiB limit.
        File(dir, "obberia.log").writeText("x".repeat(600 * 1024) + "\n")
        VxLog.init(dir)
        VxLog.app("after rotation")
        // The old content moved to obberia.old.log, and the new log holds only the one line just
        // written.
        assertTrue(File(dir, "obberia.old.log").length() > 512 * 1024)
        assertEquals(1, VxLog.read().size)
        repeat(450) { VxLog.add("t", "line $it") }
        val lines = VxLog.read()
        assertEquals(400, lines.size)
        assertTrue(lines.last().endsWith("[t] line 449"))
        // Points VxLog back at the data folder so later logging does not land in log-test.
        VxLog.init(File(app.filesDir, "data"))
    }
}
