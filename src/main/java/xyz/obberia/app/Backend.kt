/*
 * Keeps the app's connection state behind one lock and runs the tunnel lifecycle. A subscription
 * is fetched and stored, and its servers are timed through a throwaway core. A connect picks a
 * server, starts a core for it, probes it, and then hands that core the TUN descriptor from the
 * VPN service. Each connect, disconnect or drop increments gen under the lock; every async step
 * keeps the value it started with and checks it again before it touches core, pending or conn, so
 * a step that was overtaken only cleans up its own handle. Once connected, a stats loop and a
 * health loop run for that generation, and the health loop sends dead servers into a channel whose
 * single consumer, started by init, turns them into failover reconnects. The frontend calls invoke
 * and gets snapshots and events through emitter; init must run first because app and store are
 * lateinit.
 */
package xyz.obberia.app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import xyz.obberia.app.DeviceKt.deviceInfo
import xyz.obberia.app.SubscriptionKt.nowSecs
import xyz.obberia.app.SubscriptionKt.optStringOrNull
import xyz.obberia.vxcore.Logger
import xyz.obberia.vxcore.Vxcore

/**
 * The backend: subscriptions, server pings, the VPN connection and session
 * stats. Every change of the connection bumps [gen], so a stale async step can
 * tell it was superseded and back off. The tunnel is [VxVpnService] + [Vxcore].
 */
internal object Backend {
    /**
     * SupervisorJob keeps one failing launched child from cancelling the others. The IO dispatcher
     * is used because most of this work blocks on the network or the native core.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards every mutable field below. The calls into Vxcore and Store in this object are made
     * after the lock is released; only copies of handles and values are taken inside it.
     */
    internal val lock = Any()

    internal lateinit var app: Context
    private lateinit var store: Store

    /** Pushes an event to the frontend. */
    @Volatile
    var emitter: ((String, String) -> Unit)? = null

    /**
     * Does nothing while emitter is null, so events sent before a frontend attaches are dropped.
     */
    internal fun emit(event: String, payload: String) {
        emitter?.invoke(event, payload)
    }

    /** Whether the user can see the window right now. */
    @Volatile
    var inFront = false

    /** Asks the user for the VPN permission; null while nothing can ask. */
    @Volatile
    var consent: (suspend () -> Boolean)? = null

    lateinit var device: DeviceInfo
        private set

    /**
     * Holds default values until init loads the stored settings.
     */
    internal var settings = Settings.from(null)
    private var sub: Subscription? = null
    internal var conn = Conn()
    internal val pings = Pings()
    /**
     * Handle of the core that owns the live tunnel; 0 means there is none. It is only set once the
     * TUN is attached.
     */
    private var core = 0L
    /**
     * Handle of a core that an attempt started but has not yet given the TUN. The next attempt,
     * finishFailure and disconnectNow take it out and close it.
     */
    private var pending = 0L
    /**
     * Generation counter, incremented by each attempt, disconnect, drop and detected crash. Loops
     * and attempts compare it with their own copy to tell whether they are stale.
     */
    internal var gen = 0L
    private var home: IpInfo? = null
    private var update: Updater.Release? = null
    internal var updateCheckedAt = 0L
    private var updating = false
    private var pinging = false
    private var subError: String? = null

    /** Failover requests from the health loop: the generation and the dead server. */
    internal val failoverRequests = Channel<Pair<Long, String>>(Channel.UNLIMITED)

    /**
     * Result of one attempt. Failed carries its generation, so finishFailure acts only if nothing
     * newer has started. NoServer ends the connect without any cleanup. Superseded means a newer
     * step owns the state, and the caller just returns.
     */
    sealed class Failure {
        class Failed(val id: String, val code: String, val gen: Long) : Failure()
        class NoServer(val code: String) : Failure()
        object Superseded : Failure()
    }

    fun init(context: Context) {
        app = context.applicationContext
        // The store and the log share the same data directory.
        val dir = File(app.filesDir, "data")
        store = Store(dir)
        VxLog.init(dir)
        device = deviceInfo(app)
        settings = store.loadSettings()
        sub = store.loadSubscription()
        VxLog.app("start 0.1.5 on Android ${device.osVersion} (${Build.MANUFACTURER} ${Build.MODEL})")
        installGeoFiles()
        Vxcore.setLogger(CoreLogger())
        Notify.channels(app, lang())
        // A single consumer, so failovers run one at a time in the order the health loops
        // requested them.
        scope.launch {
            for ((g, dead) in failoverRequests) failover(g, dead)
        }
        scope.launch { refreshHome() }
        // Auto-connect, then the refresh, the expiry check and the pings.
        scope.launch { initAutoConnect() }
        scope.launch { runCatching { checkUpdates() } }
        scope.launch { initPeriodicLoop() }
    }

    /**
     * Shows at most one expiry notice per calendar day, and only within three days of expiry. For
     * example, an expiry 2.5 days ahead gives (exp-now)/86400 = 2, so ExpiresSoon(2). An expiry
     * 0.5 days ahead gives 0, which coerceAtLeast raises to 1. An expiry already past gives
     * Expired.
     */
    internal fun checkExpiry() {
        val now = nowSecs()
        // The whole number of days since the epoch; it is the dedupe key stored in
        // expiry_notice_day.
        val day = now / 86400
        val note = synchronized(lock) {
            val u = sub ?: return
            val exp = u.info.expire ?: return
            if (settings.expiryNoticeDay == day) return
            if (exp - now > 3 * 86400) return
            // The day is recorded under the lock before the notice is shown, so a second call on
            // the same day returns early.
            settings = settings.with("expiry_notice_day", day)
            if (exp <= now) Notify.Note.Expired
            else Notify.Note.ExpiresSoon(((exp - now) / 86400).coerceAtLeast(1))
        }
        saveSettings()
        note(note)
    }

    /**
     * Reads the live core handle (0 when disconnected) under the lock and passes it to
     * checkUpdatesManifest. Any failure is logged and turned into CmdError("update_check").
     */
    internal suspend fun checkUpdates() {
        val handle = synchronized(lock) {
            updateCheckedAt = nowSecs()
            core
        }
        val release = try {
            withContext(Dispatchers.IO) { checkUpdatesManifest(handle) }
        } catch (e: Exception) {
            VxLog.app("update check failed: ${e.message?.take(120)}")
            throw CmdError("update_check")
        }
        val newOnes = synchronized(lock) {
            // A notice is due only when the release code differs from the one already known, so
            // repeated checks stay quiet. A null release clears update.
            val new = release != null && update?.code != release.code
            update = release
            new
        }
        if (newOnes && release != null) {
            VxLog.app("update available: ${release.version}")
            note(Notify.Note.Update(release.version))
        }
        emitState()
    }

    /* ------------------------------------------------------------------ snapshot */

    private fun closeCore(handle: Long) {
        // 0 means no core, so there is nothing to close.
        if (handle != 0L) Vxcore.close(handle)
    }

    private fun closeFd(fd: Int) {
        try {
            // adoptFd takes ownership of the raw descriptor, so closing the wrapper releases it.
            // Errors during close are ignored.
            ParcelFileDescriptor.adoptFd(fd).close()
        } catch (e: Exception) {
        }
    }

    internal fun emitState() {
        emit("state", snapshot().toString())
        VxVpnService.instance?.updateNotification(vpnNotificationText())
    }

    /**
     * Built under the lock so every field comes from one consistent moment. The settings JSON is
     * re-parsed so the result does not share the live object.
     */
    fun snapshot(): JSONObject = synchronized(lock) {
        JSONObject()
            .put("settings", JSONObject(settings.json.toString()))
            .put(
                "sub",
                sub?.let { u ->
                    JSONObject()
                        .put("url_masked", maskUrl(u.url))
                        .put("info", u.info.toJson())
                        .put("servers", JSONArray(u.servers.map { it.toDto() }))
                } ?: JSONObject.NULL,
            )
            .put("conn", conn.toJson())
            .put("pings", pings.toJson())
            .put("best", pickServer(null, "*", emptyList()) ?: JSONObject.NULL)
            .put("unstable", pings.unstableJson())
            .put("pinging", pinging)
            .put("sub_error", subError ?: JSONObject.NULL)
            .put("home", home?.toJson() ?: JSONObject.NULL)
            .put(
                "device",
                JSONObject()
                    .put("name", device.name)
                    .put("os", device.osVersion)
                    .put("hwid", device.hwid.take(8)),
            )
            .put("version", "0.1.5")
            .put("update", update?.toJson() ?: JSONObject.NULL)
            .put("service", JSONObject().put("installed", true))
            .put("updating", updating)
            .put("platform", "android")
    }

    /**
     * Entry point for frontend commands. A CmdError from any step reaches the caller, and an
     * unknown name throws unknown_command with the name appended.
     */
    suspend fun invoke(cmd: String, args: JSONObject): Any? {
        when (cmd) {
            "get_state" -> return snapshot()
            "add_subscription" -> return addSubscription(args.optString("url"))
            "refresh_subscription" -> {
                // refresh throws on failure, so the background ping only starts after a successful
                // update.
                refresh()
                scope.launch { pingAll() }
                return snapshot()
            }
            "remove_subscription" -> return removeSubscription()
            "ping_servers" -> {
                // A failed refresh is ignored here, and the servers already stored are still
                // pinged.
                if (refreshDue()) runCatching { refresh() }
                pingAll()
                return null
            }
            "connect" -> {
                val serverId = optStringOrNull(args, "serverId")
                val group = optStringOrNull(args, "group")
                connectTo(serverId, group)
                return null
            }
            "disconnect" -> {
                disconnectNow()
                return null
            }
            "set_settings" -> return setSettings(args.optJSONObject("patch") ?: JSONObject())
            "get_logs" -> return JSONArray(VxLog.read())
            "get_sub_url" -> return synchronized(lock) { sub?.url }
            "check_for_updates" -> {
                checkUpdates()
                return null
            }
            "install_update" -> {
                installUpdate()
                return null
            }
            "reclaim_proxy" -> return null // no system proxy on Android
            "billing_request" -> return Billing.INSTANCE.request(args, device.hwid) { synchronized(lock) { sub?.url } }
            else -> throw CmdError("unknown_command:$cmd")
        }
    }

    /** The connection's status, for the Quick Settings tile. */
    fun tileStatus(): String = synchronized(lock) { conn.status }

    /**
     * An empty setting follows the system locale: "ru" when the system language is ru, otherwise
     * "en".
     */
    fun lang(): String {
        val lang = synchronized(lock) { settings.lang }
        if (lang.isEmpty()) {
            return if (Locale.getDefault().language == "ru") "ru" else "en"
        }
        return lang
    }

    /* ------------------------------------------------------------------ subscriptions */

    private suspend fun addSubscription(url: String): JSONObject {
        // The step name is sent as a JSON-quoted string so the payload is valid JSON.
        emit("sub_step", JSONObject.quote("fetch"))
        val fetched = try {
            withContext(Dispatchers.IO) { fetchSubscription(url) }
        } catch (e: FetchError) {
            VxLog.app("subscription not added: ${e.code}")
            throw CmdError(e.code)
        }
        emit("sub_step", JSONObject.quote("servers"))
        // Old pings and last_server refer to server ids from the previous subscription, so they
        // are reset with it.
        synchronized(lock) {
            pings.clear()
            settings = settings.with("last_server", null as String?)
            sub = fetched
            subError = null
        }
        store.saveSubscription(fetched)
        saveSettings()
        VxLog.app("subscription added: ${fetched.servers.size} servers, ${fetched.panelRules.length()} panel rules")
        emitState()
        // Measure the new servers in the background.
        scope.launch { pingAll() }
        return snapshot()
    }

    /**
     * Requires an existing subscription; otherwise it throws no_subscription. Failures are stored
     * in subError so refreshDue reports a refresh as due again.
     */
    internal suspend fun refresh() {
        val (url, handle) = synchronized(lock) {
            val url = sub?.url ?: throw CmdError("no_subscription")
            url to core
        }
        val fresh = try {
            // The live core handle goes to fetchSubscription along with the URL. It is 0 when
            // disconnected.
            withContext(Dispatchers.IO) { fetchSubscription(url, handle) }
        } catch (e: Exception) {
            // Errors other than FetchError become "parse:" plus the class name, for example
            // "parse:JSONException".
            val code = (e as? FetchError)?.code ?: "parse:${e.javaClass.simpleName}"
            VxLog.app("subscription update failed: $code")
            synchronized(lock) { subError = code }
            emitState()
            throw CmdError(code)
        }
        VxLog.app("subscription updated: ${fresh.servers.size} servers")
        synchronized(lock) {
            // Keeps pings only for servers that still exist in the new list.
            pings.retain(fresh.servers.map { it.id }.toSet())
            sub = fresh
            subError = null
        }
        store.saveSubscription(fresh)
        emitState()
    }

    /**
     * True when the last refresh failed, or when the interval has passed. For example, with
     * updateIntervalH = 12 and updatedAt 13 hours ago, 46800 >= 43200 gives true.
     */
    internal fun refreshDue(): Boolean {
        synchronized(lock) {
            val u = sub ?: return false
            return subError != null || nowSecs() - u.info.updatedAt >= u.info.updateIntervalH * 3600L
        }
    }

    private fun removeSubscription(): JSONObject {
        // The tunnel is torn down first so nothing stays connected to a server from the removed
        // list.
        disconnectNow()
        synchronized(lock) {
            sub = null; subError = null
            pings.clear()
            settings = settings.with("last_server", null as String?)
        }
        store.saveSubscription(null)
        saveSettings()
        emitState()
        return snapshot()
    }

    /** The lowest-ranked server of the group that is not excluded. */
    private fun pickServer(serverId: String?, group: String?, excluding: Collection<String>): String? {
        val u = sub ?: return null
        if (serverId != null) return u.servers.firstOrNull { it.id == serverId }?.id
        fun ok(s: Server): Boolean {
            if (s.id in excluding) return false
            if (group == "LTE") return s.lte
            if (group != null && group != "*") return !s.lte && s.country == group
            return !s.lte
        }
        // Returns null when no server passes the filter. Ties keep the first server in list order.
        return u.servers.filter(::ok).minByOrNull { pings.rank(it.id) }?.id
    }

    /* ------------------------------------------------------------------ pings */

    suspend fun pingAll() {
        // The pinging flag lets only one run go at a time; a second caller returns at once without
        // waiting.
        val targets = synchronized(lock) {
            if (pinging) return
            val u = sub ?: return
            pinging = true
            u.servers.map { it.id to it.outbound }
        }
        // Display names are only used in log lines from probeOne.
        val names = synchronized(lock) {
            sub?.servers?.associate { it.id to "${it.remark} (${it.protocol})" } ?: emptyMap()
        }
        emitState()
        try {
            // One probe core carries every outbound, tagged p0, p1, ... in list order; pingOne
            // probes server i through tag p$i.
            val handle = Vxcore.start(CoreConfig.INSTANCE.probe(targets.map { it.second }).toString())
            try {
                // Two rounds. Each coroutineScope waits for all probes of a round before the next
                // round starts, so every server records two samples.
                repeat(2) {
                    coroutineScope {
                        pingAllServers(targets, handle, names)
                    }
                }
            } finally {
                // The probe core is closed even when a round throws.
                Vxcore.close(handle)
            }
        } catch (e: Exception) {
            VxLog.app("latency check failed: ${e.message}")
        }
        // Cleared after the catch, so a failed run does not block later runs.
        synchronized(lock) { pinging = false }
        emitState()
    }

    /**
     * Returns the measured ms for statuses 200–399 and null otherwise. For example, 204 gives ms,
     * while 503 is logged and gives null. Exceptions are logged and also give null.
     */
    internal fun probeOne(handle: Long, tag: String, name: String): Int? {
        return try {
            val result = JSONObject(Vxcore.fetch(handle, "https://www.gstatic.com/generate_204", tag, "", 7000))
            val status = result.optInt("status")
            if (status in 200 until 400) {
                result.optInt("ms")
            } else {
                VxLog.app("ping $name: http $status")
                null
            }
        } catch (e: Exception) {
            // Keeps the part of the message after its first ": " and at most 160 characters of it.
            VxLog.app("ping $name: ${e.message?.substringAfter(": ")?.take(160)}")
            null
        }
    }

    /* ------------------------------------------------------------------ connecting */

    fun connectFromSystem() {
        // Connects to the last server's group, or to the best server overall. Errors are dropped
        // because no caller is waiting.
        scope.launch { runCatching { connectTo(null, null) } }
    }

    suspend fun connectTo(serverId: String?, group: String?) {
        connectWith(serverId, group, ArrayList(), false)
    }

    /**
     * prepare returns null once permission is already granted. Without a consent callback there is
     * nobody to ask, so the answer is false. The dialog callback runs on the main thread.
     */
    private suspend fun ensureConsent(): Boolean {
        if (VpnService.prepare(app) == null) return true
        val ask = consent ?: return false
        return withContext(Dispatchers.Main) { ask() }
    }

    /**
     * Resolves the target and then retries attempt until it connects, is superseded or runs out of
     * tries. An explicit serverId never falls back. A group falls back within that group. With
     * neither, the last server is used, with its group as the fallback, or else the best server
     * across "*".
     */
    private suspend fun connectWith(
        serverId: String?,
        group: String?,
        tried: MutableList<String>,
        acrossCountries: Boolean,
    ) {
        var cServer: String? = null
        var cGroup: String? = null
        val fallback: Boolean
        if (serverId != null) {
            cServer = serverId
            fallback = false
        } else if (group != null) {
            cGroup = group
            fallback = true
        } else {
            synchronized(lock) {
                val last = settings.lastServer
                val known = if (last != null) sub?.servers?.firstOrNull { it.id == last } else null
                if (known != null) {
                    cServer = known.id
                    cGroup = if (known.lte) "LTE" else known.country
                } else {
                    cServer = null
                    cGroup = "*"
                }
            }
            fallback = true
        }

        if (!ensureConsent()) {
            VxLog.app("VPN permission not given")
            synchronized(lock) {
                conn = Conn(status = "error", serverId = cServer, error = "vpn_denied")
            }
            emitState()
            throw CmdError("vpn_denied")
        }

        // `tried` grows by one per retry, so the retries end at maxTries.
        val maxTries = tried.size + (if (acrossCountries) 4 else 2)

        while (true) {
            val next = cServer
            // Only the first try uses the chosen server; retries pick by rank within cGroup.
            cServer = null
            when (val r = attempt(next, cGroup, tried)) {
                // null means connected. Superseded means a newer step owns the state, so there is
                // nothing to report.
                null, Failure.Superseded -> return
                is Failure.NoServer -> throw CmdError(r.code)
                is Failure.Failed -> {
                    VxLog.app("${serverName(r.id)} failed: ${r.code}")
                    // Only an unreachable server is marked dead in the pings.
                    if (r.code == "server_unreachable") {
                        synchronized(lock) { pings.record(r.id, null) }
                    }
                    if (fallback && r.code == "server_unreachable" && tried.size < maxTries) {
                        tried += r.id
                        val (nextInGroup, otherCountry) = synchronized(lock) {
                            // When gen has moved on, another step has taken over, so neither kind
                            // of retry is allowed.
                            val inGroup = r.gen == gen && pickServer(null, cGroup, tried) != null
                            inGroup to (acrossCountries && !inGroup && r.gen == gen &&
                                pickServer(null, "*", tried) != null)
                        }
                        if (nextInGroup) {
                            VxLog.app("trying the next server in the same group")
                            continue
                        }
                        // Widening to "*" happens at most once, because cGroup stays "*"
                        // afterwards.
                        if (otherCountry && cGroup != "*") {
                            cGroup = "*"
                            VxLog.app("no working server left in this country, trying other countries")
                            continue
                        }
                    }
                    // Reached when there is no fallback, when the error is not server_unreachable,
                    // when the tries are used up, or when no candidate is left.
                    finishFailure(r.gen, r.id, r.code)
                    throw CmdError(r.code)
                }
            }
        }
    }

    /**
     * One attempt: starts a core for the picked server, probes it, then hands
     * it the TUN. Returns null once connected.
     */
    private suspend fun attempt(serverId: String?, group: String?, tried: List<String>): Failure? {
        // Everything the attempt needs, copied under the lock so the rest can run outside it.
        class Plan(
            val gen: Long,
            val server: Server,
            val rules: JSONArray,
            val dns: JSONObject?,
            val oldPending: Long,
            val own: Settings,
        )

        val plan = synchronized(lock) {
            val id = pickServer(serverId, group, tried) ?: return Failure.NoServer("no_server")
            val u = sub ?: return Failure.NoServer("no_subscription")
            val server = u.servers.first { it.id == id }
            /**
             * Claims a new generation. Older attempts, loops and failover requests will now see a
             * mismatch.
             */
            gen++
            conn = Conn(status = "connecting", serverId = id)
            settings = settings.with("last_server", id)
            /**
             * The previous pending core is taken here and closed after the lock is released.
             */
            val old = pending
            pending = 0
            Plan(gen, server, u.panelRules, u.dns, old, settings)
        }
        val g = plan.gen
        val server = plan.server
        saveSettings()
        emitState()
        VxLog.app("connecting to ${server.remark} (${server.protocol})")
        closeCore(plan.oldPending)
        // Every Failed result from this attempt carries its server and generation.
        val fail = { code: String -> Failure.Failed(server.id, code, g) }
        val config = CoreConfig.INSTANCE.build(
            server.outbound, plan.rules, plan.dns, plan.own.routeProxy, plan.own.routeDirect,
        ).toString()
        val handle = try {
            Vxcore.start(config)
        } catch (e: Exception) {
            VxLog.app("core did not start: ${e.message}")
            return fail("core_start")
        }
        // The new handle is recorded as pending only if this attempt is still current. Otherwise
        // it is closed straight away.
        val superseded = synchronized(lock) {
            val stale = gen != g
            if (!stale) pending = handle
            stale
        }
        if (superseded) {
            closeCore(handle)
            return Failure.Superseded
        }
        // A failed first probe gets one more try with a shorter timeout, but only if the attempt
        // is still current. A negative result means no answer.
        var reachable = Vxcore.probe(handle, "proxy", "https://www.gstatic.com/generate_204", 8000) >= 0
        if (!reachable && attemptCurrent(g)) {
            reachable = Vxcore.probe(handle, "proxy", "https://www.gstatic.com/generate_204", 5000) >= 0
        }
        // Staleness is checked before reachability, so an overtaken attempt reports Superseded
        // rather than an error.
        if (!attemptCurrent(g)) {
            attemptDrop(g, handle)
            return Failure.Superseded
        }
        if (!reachable) {
            attemptDrop(g, handle)
            return fail("server_unreachable")
        }
        // A timeout while waiting for the service is caught here as tun:service.
        val service = try {
            vpnService()
        } catch (e: Exception) {
            VxLog.app("VPN service did not start: ${e.message}")
            attemptDrop(g, handle)
            return fail("tun:service")
        }
        val tunFd = try {
            service.tunFd()
        } catch (e: Exception) {
            VxLog.app("TUN interface not created: ${e.message}")
            attemptDrop(g, handle)
            return fail("tun:establish")
        }
        val old = synchronized(lock) {
            // Takes the old core out only if this attempt is current. A previous value of 0 still
            // goes ahead; null means superseded.
            if (gen != g) null else core.also { core = 0 }
        }
        if (old == null) {
            // The descriptor has not reached any core, so it is closed here.
            closeFd(tunFd)
            // A disconnect that came while this attempt started the service found no service to
            // stop, so the interface that tunFd built is taken down here.
            if (synchronized(lock) { conn.status == "off" }) stopVpn()
            attemptDrop(g, handle)
            return Failure.Superseded
        }
        // The old core is closed before the new one is given the TUN.
        closeCore(old)
        try {
            Vxcore.attachTun(handle, CoreConfig.INSTANCE.tunInbound().toString(), tunFd.toLong())
        } catch (e: Exception) {
            VxLog.app("TUN not attached: ${e.message}")
            attemptDrop(g, handle)
            return fail("tun:attach")
        }
        val live = synchronized(lock) {
            if (gen != g) {
                false
            } else {
                pending = 0
                core = handle
                // A working tunnel replaces any kill-switch block.
                conn = conn.copy(status = "on", since = System.currentTimeMillis(), blocked = false)
                true
            }
        }
        if (!live) {
            attemptDrop(g, handle)
            return Failure.Superseded
        }
        emitState()
        VxLog.app("connected")
        val language = lang()
        // Exit info arrives later, and it is applied only if this generation is still current.
        scope.launch {
            val exit = Net.exitInfo(handle, language) ?: return@launch
            synchronized(lock) { if (gen == g) conn = conn.copy(exit = exit) }
            emitState()
        }
        // Both loops are tied to this generation and handle, and they end on their own once gen
        // changes.
        scope.launch { statsLoop(g, handle) }
        scope.launch { healthLoop(g, handle) }
        return null
    }

    private fun attemptCurrent(g: Long) = synchronized(lock) { gen == g }

    /**
     * Closes the handle only while it is still pending (pending is cleared), even if the attempt is
     * stale. A handle that is no longer pending while the attempt is still current is left open.
     * A stale attempt's handle that is no longer pending was closed by the newer step that took it.
     */
    private fun attemptDrop(g: Long, handle: Long) {
        val mine = synchronized(lock) {
            if (pending == handle) { pending = 0; true } else false
        }
        if (!mine) return
        closeCore(handle)
    }

    /** Starts the VPN service if needed and waits until it is ready. */
    private suspend fun vpnService(): VxVpnService {
        // Fast path: the service already exists and has signalled ready.
        val instance = VxVpnService.instance
        if (instance != null && VxVpnService.ready.isCompleted) return instance
        val intent = Intent(app, VxVpnService::class.java)
        withContext(Dispatchers.Main) { startVpnService(intent) }
        // If ready does not complete within 10 seconds, withTimeout throws, and the caller reports
        // it as tun:service.
        return withTimeout(10_000) {
            VxVpnService.ready.await()
            VxVpnService.instance!!
        }
    }

    /**
     * Acts only if gen still equals g. It does not increment gen. It closes pending, then core,
     * and then either keeps a kill-switch block or stops the VPN.
     */
    private fun finishFailure(g: Long, serverId: String, code: String) {
        val toClose = synchronized(lock) {
            if (gen != g) return
            // shouldBlock is read before core is cleared, so a live core counts towards keeping
            // the block.
            val block = shouldBlock()
            conn = Conn(status = "error", serverId = serverId, error = code, blocked = block)
            val c = core
            val p = pending
            core = 0; pending = 0
            Triple(c, p, block)
        }
        closeCore(toClose.second)
        closeCore(toClose.first)
        endTunnel(toClose.third)
        saveSettings()
        emitState()
    }

    /**
     * Runs from the channel consumer. It does nothing if a newer generation exists. The dead
     * server's group is tried first, then other countries, with the dead id excluded from the
     * start.
     */
    internal suspend fun failover(fromGen: Long, deadId: String) {
        val group = synchronized(lock) {
            if (gen != fromGen) return
            // An unknown dead id gives null, and the search then falls back to "*".
            sub?.servers?.firstOrNull { it.id == deadId }
                ?.let { if (it.lte) "LTE" else it.country }
        }
        val dead = shortName(deadId)
        try {
            connectWith(null, group ?: "*", arrayListOf(deadId), true)
        } catch (e: CmdError) {
            note(Notify.Note.Dropped(if (lang() == "en") "Servers are not responding." else "Серверы не отвечают."))
            return
        }
        // Reports a switch only if the new connection is actually on.
        val to = synchronized(lock) { if (conn.status == "on") conn.serverId else null }
        if (to != null) note(Notify.Note.Switched(dead, shortName(to)))
    }

    /**
     * Increments gen so in-flight attempts and loops stop. The old status is kept only to decide
     * whether to log.
     */
    fun disconnectNow() {
        val (status, c, p) = synchronized(lock) {
            gen++
            val s = conn.status
            conn = Conn()
            val c = core
            val p = pending
            core = 0; pending = 0
            Triple(s, c, p)
        }
        if (status != "off") VxLog.app("disconnected")
        closeCore(p)
        closeCore(c)
        stopVpn()
        saveSettings()
        emitState()
    }

    /**
     * Returns the Job so the caller can wait for the teardown.
     */
    fun disconnectFromNotification(): Job = scope.launch { disconnectNow() }

    fun onRevoked() {
        VxLog.app("VPN permission revoked by the system")
        scope.launch { disconnectNow() }
    }

    /**
     * The kill switch: a tunnel that died of an error keeps the internet
     * unreachable until the user connects again or disconnects on purpose.
     */
    private fun shouldBlock(): Boolean =
        settings.killSwitch && (core != 0L || conn.blocked || (VxVpnService.instance != null))

    /** Keeps the VPN service up while the kill switch blocks, else stops it. */
    private fun endTunnel(keepBlocked: Boolean) {
        // While blocked, the service stays up and only its notification text changes.
        if (keepBlocked) {
            VxLog.app("kill switch: internet blocked until Veilnet connects again or is disconnected")
            VxVpnService.instance?.updateNotification(vpnNotificationText())
        } else {
            stopVpn()
        }
    }

    private fun stopVpn() {
        VxVpnService.instance?.let {
            it.shutdown()
            VxLog.app("tunnel closed")
        }
    }

    /* ------------------------------------------------------------------ health */

    /**
     * Probes the server through the core every 20 seconds. A server that does
     * not answer while the internet is up is marked dead and, with auto
     * failover, replaced.
     */
    internal suspend fun healthLoop(g: Long, pid: Long) {
        while (true) {
            delay(20_000)
            if (!healthLoopCurrent(g)) return
            if (Vxcore.probe(pid, "proxy", "https://www.gstatic.com/generate_204", 8000) >= 0) continue
            if (!healthLoopCurrent(g)) continue
            if (Vxcore.probe(pid, "proxy", "https://www.gstatic.com/generate_204", 6000) >= 0) continue
            if (!healthLoopCurrent(g)) continue
            // A silent tunnel on a network that is itself down is not blamed on the server.
            if (!Net.internetUp()) {
                VxLog.app("the tunnel is silent, but so is the internet — waiting")
                continue
            }
            // The server id becomes an empty string when conn has none.
            val (dead, auto) = synchronized(lock) { (conn.serverId ?: "") to settings.autoFailover }
            VxLog.app("${serverName(dead)} stopped responding")
            synchronized(lock) { pings.record(dead, null) }
            if (!auto) {
                // Without auto failover, the connection is dropped and the user is told.
                dropConnection(g, dead, "server_unreachable")
                return
            }
            // The failover runs in the init consumer instead of this loop, because the reconnect
            // moves on to a new generation.
            failoverRequests.trySend(g to dead)
            return
        }
    }

    private fun healthLoopCurrent(g: Long) = synchronized(lock) { gen == g && conn.status == "on" }

    /**
     * Unlike finishFailure, this increments gen so the stats loop stops. Only core is closed;
     * pending is left as it is.
     */
    private fun dropConnection(g: Long, deadId: String, code: String) {
        val toClose = synchronized(lock) {
            if (gen != g) return
            gen++
            val block = shouldBlock()
            conn = Conn(status = "error", serverId = deadId, error = code, blocked = block)
            val c = core
            core = 0
            c to block
        }
        closeCore(toClose.first)
        endTunnel(toClose.second)
        saveSettings()
        emitState()
        note(
            Notify.Note.Dropped(
                if (lang() == "en") "The server stopped responding." else "Сервер перестал отвечать.",
            ),
        )
    }

    /** Emits the traffic every second and notices a core that died. */
    internal suspend fun statsLoop(g: Long, handle: Long) {
        // The core reports cumulative totals as "up,down". Each rate is the difference from the
        // previous tick, about one second apart. For example, going from 1000,5000 to 1600,9000
        // gives up 600 and down 4000. The first tick reports 0, and a drop in the totals is
        // clamped to 0.
        var last: Pair<Long, Long>? = null
        while (true) {
            delay(1000)
            val live = synchronized(lock) { gen == g && conn.status == "on" }
            if (!live) return
            // A core that exited on its own is treated like a drop: gen is incremented, and the
            // kill switch is applied or the VPN is stopped.
            if (!Vxcore.running(handle)) {
                val block = synchronized(lock) {
                    if (gen != g) return
                    gen++
                    core = 0
                    val b = shouldBlock()
                    conn = conn.copy(status = "error", error = "core_crashed", blocked = b)
                    b
                }
                VxLog.app("the core stopped unexpectedly")
                closeCore(handle)
                endTunnel(block)
                emitState()
                return
            }
            // Parts that cannot be parsed count as 0.
            val totals = Vxcore.traffic(handle).split(',').map { it.toLongOrNull() ?: 0L }
            val up = totals[0]
            val down = totals[1]
            val (upRate, downRate) = if (last != null) {
                (up - last.first).coerceAtLeast(0L) to (down - last.second).coerceAtLeast(0L)
            } else {
                0L to 0L
            }
            last = up to down
            emit(
                "stats",
                JSONObject().put("up", upRate).put("down", downRate)
                    .put("up_total", up).put("down_total", down).toString(),
            )
        }
    }

    internal suspend fun refreshHome() {
        // The language, core handle and generation are read together. lang takes the same lock
        // again, which synchronized allows.
        val (language, handle, g) = synchronized(lock) { Triple(lang(), core, gen) }
        val info = Net.homeInfo(language)
        if (info != null) {
            synchronized(lock) { home = info }
            emitState()
        }
        // Exit info is only fetched when a core was live at the start, and it is discarded if the
        // generation changed while waiting.
        if (handle != 0L) {
            val exit = Net.exitInfo(handle, language) ?: return
            synchronized(lock) {
                if (gen != g) return
                conn = conn.copy(exit = exit)
            }
            emitState()
        }
    }

    /* ------------------------------------------------------------------ settings */

    private fun setSettings(patch: JSONObject): JSONObject {
        val migrate: String?
        val langChanged: Boolean
        val lifted: Boolean
        synchronized(lock) {
            val old = settings
            val new = old.with(patch)
            lifted = if (conn.blocked && !new.killSwitch) {
                conn = Conn()
                true
            } else {
                false
            }
            migrate = if (conn.status == "on" &&
                (new.routeProxy != old.routeProxy || new.routeDirect != old.routeDirect)
            ) conn.serverId else null
            settings = new
            langChanged = old.lang != new.lang
        }
        if (lifted) {
            stopVpn()
            VxLog.app("kill switch block lifted in settings")
        }
        // The reconnect runs in the background, and its errors are dropped.
        migrate?.let { scope.launch { runCatching { connectTo(it, null) } } }
        saveSettings()
        if (langChanged) {
            Notify.channels(app, lang())
            scope.launch { refreshHome() }
        }
        emitState()
        return snapshot()
    }

    private fun saveSettings() {
        // Takes the current reference under the lock and writes it outside the lock.
        val current = synchronized(lock) { settings }
        store.saveSettings(current)
    }

    /* ------------------------------------------------------------------ updates */

    /** Copies the bundled geo files where the core looks for them. */
    private fun installGeoFiles() {
        val dir = File(app.filesDir, "xray").apply { mkdirs() }
        for (name in listOf("geoip.dat", "geosite.dat")) {
            try {
                app.assets.open("xray/$name").use { input ->
                    File(dir, name).outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                VxLog.app("geo file $name not installed: ${e.message}")
            }
        }
        Vxcore.setAssetDir(dir.absolutePath)
    }

    private suspend fun installUpdate() {
        // A second call returns at once while a download is running. Without a known release, it
        // throws no_update.
        val release = synchronized(lock) {
            when {
                updating -> return
                update == null -> throw CmdError("no_update")
                else -> { updating = true; update!! }
            }
        }
        emitState()
        try {
            val bin = withContext(Dispatchers.IO) { downloadUpdate(release) }
            VxLog.app("update ${release.version} downloaded, opening the installer")
            withContext(Dispatchers.Main) { installUpdateTask(bin) }
        } catch (e: Exception) {
            VxLog.app("update failed: ${e.message?.take(120)}")
            throw CmdError("update_failed")
        } finally {
            // Always cleared, whether the installer opened or the step threw.
            synchronized(lock) { updating = false }
            emitState()
        }
    }

    /* ------------------------------------------------------------------ helpers */

    private fun note(note: Notify.Note) {
        // Passes the sound preference and whether the window is in front on to Notify.
        val sound = synchronized(lock) { settings.notifications }
        Notify.show(app, lang(), sound, inFront, note)
    }

    /** Keeps the first and last four characters of the last path segment. */
    private fun maskUrl(url: String): String {
        val slash = url.lastIndexOf('/')
        if (slash >= 0) {
            val tail = url.substring(slash + 1)
            if (tail.length > 8) {
                return url.substring(0, slash + 1) + tail.take(4) + "••••••" + tail.takeLast(4)
            }
        }
        return url
    }

    /**
     * A kill-switch block takes priority. When on, the text shows the label and protocol;
     * otherwise it reads as connecting. An unknown server gives an empty label.
     */
    fun vpnNotificationText(): Pair<String, String> {
        val en = lang() == "en"
        val (current, server) = synchronized(lock) {
            conn to sub?.servers?.firstOrNull { it.id == conn.serverId }
        }
        val label = if (server != null) serverLabel(server) else ""
        if (current.blocked) {
            return (if (en) "Internet blocked" else "Интернет заблокирован") to
                (if (en) "Kill switch: open Veilnet to connect" else "Kill switch: откройте Veilnet, чтобы подключиться")
        }
        if (current.status == "on") {
            return (if (en) "Protected" else "Защищено") to "$label · ${server?.protocol ?: ""}"
        }
        return (if (en) "Connecting…" else "Подключение…") to label
    }

    private fun serverLabel(s: Server): String {
        val loc = Locale(lang())
        // Takes a trailing "#" number from the name and removes its spaces, so "Fast # 12" gives
        // "#12". A name without one gives an empty suffix.
        val num = Pattern.compile("#\\s*\\d+\\s*$").matcher(s.name)
            .takeIf { it.find() }?.group()
            ?.let { Pattern.compile("\\s+").matcher(it).replaceAll("") }.orEmpty()
        val country = when {
            // LTE servers show their exit country when one is known, and a fixed label otherwise.
            // Country names follow the app language.
            s.lte && s.exitCountry != null -> Locale("", s.exitCountry).getDisplayCountry(loc)
            s.lte -> if (lang() == "en") "Anti-jamming" else "Анти-глушилки"
            else -> Locale("", s.country).getDisplayCountry(loc)
        }
        return if (num.isEmpty()) country else "$country $num"
    }

    /**
     * Returns an empty string when the id is not in the current subscription.
     */
    private fun shortName(id: String): String {
        val s = synchronized(lock) { sub?.servers?.firstOrNull { it.id == id } }
        return if (s != null) serverLabel(s) else ""
    }

    /**
     * Falls back to the raw id when the server is unknown.
     */
    private fun serverName(id: String): String =
        synchronized(lock) {
            sub?.servers?.firstOrNull { it.id == id }?.let { "${it.remark} (${it.protocol})" }
        } ?: id
}
