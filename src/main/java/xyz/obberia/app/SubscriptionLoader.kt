/*
 * Fetches a subscription profile from an HTTPS URL on one of the allowed domains and turns it into
 * a Subscription, either directly over HttpURLConnection or through a Vxcore tunnel port. fetch
 * normalizes the URL and gets a Response from one of the two transports. It then checks the
 * device-limit headers and the status, and parses the JSON body. Header metadata becomes a
 * SubInfo, and each config with a "proxy" outbound becomes one Server. Every failure surfaces as a
 * FetchError carrying a short code such as "invalid_url", "http:404", "device_limit" or "empty".
 */
package xyz.obberia.app

import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import xyz.obberia.app.DeviceKt.sha256Hex
import xyz.obberia.app.SubscriptionKt.nowSecs
import xyz.obberia.vxcore.Vxcore

/**
 * Loads subscriptions: the /json profile, with the profile-* / subscription-userinfo headers.
 *
 * Two paths: without a tunnel the request goes direct; with one it goes through Vxcore.
 */
object SubscriptionLoader {
    val USER_AGENT = "Nimbal/0.1.5 (Android)"

    private val OWN_DOMAINS = listOf("nimbal-shop.example", "nimbal-main.example")

    /**
     * Both transports return this. The direct path lowercases header keys and joins repeated
     * values with ", ", while the tunnel path keeps the keys exactly as Vxcore returns them.
     */
    class Response(val status: Int, val headers: Map<String, String>, val body: String)

    /** Fetches and parses the profile. [tunnel] routes the request through Vxcore when not null. */
    fun fetch(url: String, device: DeviceInfo, tunnel: Long? = null): Subscription {
        // Throws before any network call for a non-https URL, a missing path or a foreign host. A
        // trailing "/json" was stripped there, so it is appended exactly once here.
        val norm = normalizeUrl(url)
        val target = "$norm/json"
        val resp = if (tunnel != null) viaTunnel(target, device, tunnel) else direct(target, device)

        // header-name substrings that, on an hwid header set to "true", signal the device limit
        val deviceLimitMarkers = listOf("max", "reached", "exceed", "limit", "not-supported")
        // checked before the status: the device limit is signalled by a header, not by the status code
        resp.headers.forEach { (k, v) ->
            if (k.contains("hwid") && deviceLimitMarkers.any { k.contains(it) } && v.equals("true", ignoreCase = true)) {
                throw FetchError("device_limit")
            }
        }
        if (resp.status != 200) throw FetchError("http:${resp.status}")

        // nextValue yields a JSONArray for a list of configs or a JSONObject for a single one. Any
        // other value is rejected when configs are built.
        val root = try {
            JSONTokener(resp.body).nextValue()
        } catch (e: Exception) {
            throw FetchError("parse:${e.message?.take(160)}")
        }

        val headers = resp.headers
        // The title falls back to a fixed default, the traffic counters start at zero and expiry
        // at null. The update interval is clamped into 1..48 and defaults to 12, so "72" becomes
        // 48 and "abc" becomes 12.
        var info = SubInfo(
            headers["profile-title"]?.let(::decodeB64Header) ?: "Nimbal VPN", 0L, 0L, 0L, null,
            headers["announce"]?.let(::decodeB64Header)?.takeIf { it.isNotBlank() },
            headers["support-url"],
            headers["profile-web-page-url"],
            headers["profile-update-interval"]?.trim()?.toIntOrNull()?.coerceIn(1, 48) ?: 12, nowSecs(),
        )
        // The header is split into ';'-separated key=value pairs. For example, "upload=10;
        // download=20; total=100; expire=0" gives 10, 20 and 100 with a null expire, because only
        // a positive expiry is kept. Unknown keys are ignored and unparsable numbers become 0.
        headers["subscription-userinfo"]?.let { raw ->
            var upload = 0L; var download = 0L; var total = 0L; var expire: Long? = null
            for (part in raw.split(';')) {
                val kv = part.trim().split('=', limit = 2)
                val v = kv.getOrNull(1)?.trim().orEmpty()
                when (kv[0]) {
                    "upload" -> upload = v.toLongOrNull() ?: 0L
                    "download" -> download = v.toLongOrNull() ?: 0L
                    "total" -> total = v.toLongOrNull() ?: 0L
                    "expire" -> expire = v.toLongOrNull()?.takeIf { it > 0 }
                }
            }
            info = SubInfo(
                info.title, upload, download, total, expire,
                info.announce, info.supportUrl, info.webPageUrl, info.updateIntervalH, info.updatedAt,
            )
        }

        // Array entries that are not JSON objects are dropped without error.
        val configs: List<JSONObject> = when (root) {
            is JSONArray -> (0 until root.length()).mapNotNull { root.optJSONObject(it) }
            is JSONObject -> listOf(root)
            else -> throw FetchError("parse:unexpected body")
        }

        val servers = mutableListOf<Server>()
        var rules = JSONArray()
        var dns: JSONObject? = null

        for (c in configs) {
            val outs = c.optJSONArray("outbounds") ?: continue
            // A config without an outbounds array, or without an outbound tagged "proxy", is
            // skipped and yields no server.
            val proxy = (0 until outs.length()).map { outs.optJSONObject(it) }.firstOrNull { it?.optString("tag") == "proxy" }
                ?: continue
            // Only the first config that produces a server supplies dns and rules. Later configs
            // add servers only.
            if (servers.isEmpty()) {
                dns = c.optJSONObject("dns")
                c.optJSONObject("routing")?.optJSONArray("rules")?.let { all ->
                    rules = JSONArray((0 until all.length()).mapNotNull { all.optJSONObject(it) }.filter {
                        val tag = it.optString("outboundTag")
                        (tag == "direct" || tag == "block") &&
                            !it.has("inboundTag") && !it.has("balancerTag")
                    })
                }
            }
            val remarks = c.optString("remarks").trim()
            servers += makeServer(remarks, proxy)
        }

        // This is also reached when every config lacked a proxy outbound.
        if (servers.isEmpty()) throw FetchError("empty")
        return Subscription(norm, info, servers, rules, dns)
    }

    private fun makeServer(remarks: String, proxy: JSONObject): Server {
        val codes = flagCodes(remarks)
        val isLte = remarks.uppercase().contains("[LTE]")
        val sb = StringBuilder()
        // Drops regional indicator code points, so flag emoji do not appear in the display name.
        remarks.codePoints().forEach { cp ->
            if (cp !in 0x1F1E6..0x1F1FF) sb.appendCodePoint(cp)
        }
        // Only the exact spellings "[LTE]" and "[lte]" are removed, so "[Lte]" stays. Runs of
        // whitespace then collapse to single spaces.
        val name = sb.toString().replace("[LTE]", "").replace("[lte]", "")
            .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        val endpoint = endpoint(proxy)
        // The id stays the same across refreshes while the remark, address and port are unchanged.
        // It is the first 12 characters of sha256Hex over "remarks|address|port".
        val id = sha256Hex(remarks + "|" + endpoint.first + "|" + endpoint.second).take(12)
        return Server(
            id = id,
            remark = remarks,
            name = name,
            country = codes.firstOrNull().orEmpty(),
            exitCountry = if (isLte) codes.getOrNull(1) else null,
            lte = isLte,
            protocol = protocolLabel(proxy),
            outbound = proxy,
        )
    }

    /** Returns the two-letter codes of the flag emoji pairs in the remarks, in order. */
    private fun flagCodes(remarks: String): List<String> {
        // Indicators are paired in order of appearance. A trailing unpaired indicator is dropped
        // by the size check.
        val ris = remarks.codePoints().toArray().filter { it in 0x1F1E6..0x1F1FF }
        return ris.chunked(2).filter { it.size == 2 }.map { pair ->
            // regional indicator symbol → its ASCII letter
            pair.joinToString("") { (it - 0x1F1A5).toChar().toString() }
        }
    }

    private fun endpoint(proxy: JSONObject): Pair<String, Long> {
        val s = proxy.optJSONObject("settings") ?: JSONObject()
        val vnext = s.optJSONArray("vnext")?.optJSONObject(0)
        // Tries vnext[0], then servers[0], then settings itself. A missing address or port gives
        // "" or 0, which still feeds the id hash.
        val srv = vnext ?: s.optJSONArray("servers")?.optJSONObject(0) ?: s
        return srv.optString("address") to srv.optLong("port")
    }

    private fun protocolLabel(outbound: JSONObject): String {
        val stream = outbound.optJSONObject("streamSettings") ?: JSONObject()
        val net = stream.optString("network", "tcp")
        val sec = stream.optString("security", "none")
        // An absent network counts as "tcp", but an explicit empty one gives "". For example,
        // vless over tcp with reality gives "REALITY", vmess over ws gives "VMESS", and vless over
        // xhttp gives an empty label.
        return when (outbound.optString("protocol")) {
            "vless", "vmess", "trojan" -> when (net) {
                "xhttp", "splithttp" -> ""
                "" -> ""
                "grpc" -> "gRPC"
                "httpupgrade" -> "HTTPUpgrade"
                else -> if (sec == "reality") "REALITY" else outbound.optString("protocol").uppercase()
            }
            "hysteria", "hysteria2" -> "Hysteria2"
            "shadowsocks" -> "Shadowsocks"
            else -> outbound.optString("protocol")
        }
    }

    private fun direct(target: String, device: DeviceInfo): Response {
        val conn = try {
            URL(target).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw FetchError("invalid_url")
        }
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 25_000
            conn.instanceFollowRedirects = true
            for ((k, v) in headers(device)) conn.setRequestProperty(k, v)
            val status = conn.responseCode
            // headerFields stores the status line under a null key. That entry is dropped, and the
            // other keys are lowercased so the lookups in fetch match.
            val hdrs = conn.headerFields.filterKeys { it != null }.mapKeys { it.key!!.lowercase() }
                .mapValues { (_, v) -> v.joinToString(", ") }
            // A status of 400 or above reads errorStream, which may be null and then gives an
            // empty body. fetch reports such a response as "http:<status>".
            val stream = if (status in 200..399) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return Response(status, hdrs, body)
        } catch (e: FetchError) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw FetchError("network:timeout")
        } catch (e: IOException) {
            throw FetchError("network:${e.javaClass.simpleName}")
        } finally {
            // Runs on every path, including the error paths, so the connection is always released.
            conn.disconnect()
        }
    }

    private fun viaTunnel(target: String, device: DeviceInfo, port: Long): Response {
        val json = try {
            // The request goes out through the tunnel's "proxy" outbound with the same headers
            // serialized as JSON and a 25-second timeout. The reply is read as JSON with status,
            // headers and body fields.
            Vxcore.fetch(port, target, "proxy", JSONObject(headers(device)).toString(), 25_000)
        } catch (e: Exception) {
            throw FetchError("network:${e.message?.take(80)}")
        }
        val o = JSONObject(json)
        val h = mutableMapOf<String, String>()
        o.optJSONObject("headers")?.let { ho -> ho.keys().forEach { h[it] = ho.getString(it) } }
        // A missing status gives 0, which fetch reports as "http:0".
        return Response(o.optInt("status"), h, o.optString("body"))
    }

    private fun headers(d: DeviceInfo): Map<String, String> = mapOf(
        "Accept" to "application/json",
        "User-Agent" to USER_AGENT,
        "x-hwid" to d.hwid,
        "x-device-os" to "Android",
        "x-ver-os" to d.osVersion,
        "x-device-model" to d.name,
    )

    /** "base64:<std>" → decoded UTF-8 (empty if undecodable); otherwise the plain string. */
    private fun decodeB64Header(value: String): String {
        val prefix = "base64:"
        // Values without the prefix pass through unchanged. Undecodable base64 yields "", which
        // replaces the default title, while a blank announce becomes null in fetch.
        if (!value.startsWith(prefix)) return value
        return try {
            String(Base64.decode(value.removePrefix(prefix).trim(), Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    @Throws(FetchError::class)
    fun normalizeUrl(input: String): String {
        val clean = input.trim().trimEnd('/').removeSuffix("/json")
        val uri = try { URI(clean) } catch (e: Exception) { throw FetchError("invalid_url") }
        val host = uri.host
        if (uri.scheme != "https" || host.isNullOrEmpty() || uri.rawPath.orEmpty().length < 2) {
            throw FetchError("invalid_url")
        }
        if (!isOwnHost(host)) throw FetchError("foreign_sub")
        return clean
    }

    fun isOwnHost(host: String): Boolean {
        val h = host.lowercase().trimEnd('.')
        // A subdomain must match on a dot boundary, so "a.nimbal-shop.example" passes and
        // "xnimbal-shop.example" fails. A trailing root dot is ignored.
        return OWN_DOMAINS.any { h == it || h.endsWith(".$it") }
    }
}
