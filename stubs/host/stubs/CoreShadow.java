/*
 * Stand-in for the Go proxy core (libgojni, Vxcore's natives): a Robolectric shadow of
 * xyz.obberia.vxcore.Vxcore, named in robolectric.properties. start parses the config and keeps its
 * outbounds by tag under a new handle. probe and fetch make the real HTTP(S) request from this
 * machine, but only when the tagged outbound's server (settings.vnext[0], settings.servers[0] or
 * settings) accepts a TCP connection, and count the bytes under the handle. It proxies nothing.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import xyz.obberia.vxcore.Logger;
import xyz.obberia.vxcore.Vxcore;

@Implements(value = Vxcore.class, isInAndroidSdk = false)
public class CoreShadow {
    /** One started core: its outbounds by tag, its byte counts and its TUN. */
    static final class Handle {
        final Map<String, JSONObject> outbounds = new HashMap<>();
        final AtomicLong up = new AtomicLong();
        final AtomicLong down = new AtomicLong();
        volatile long tun = -1;
    }

    private static final Map<Long, Handle> handles = new ConcurrentHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);
    private static volatile Logger logger;
    private static volatile String assetDir;

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static long start(String params) throws Exception {
        JSONObject config = new JSONObject(params);
        Handle h = new Handle();
        JSONArray outs = config.optJSONArray("outbounds");
        for (int i = 0; outs != null && i < outs.length(); i++) {
            JSONObject o = outs.getJSONObject(i);
            h.outbounds.put(o.optString("tag"), o);
        }
        long id = next.getAndIncrement();
        handles.put(id, h);
        log("core " + id + " started with " + h.outbounds.size() + " outbounds");
        return id;
    }

    @Implementation
    protected static long probe(long id, String tag, String url, long timeoutMs) {
        try {
            return (long) request(id, tag, url, null, timeoutMs).getInt("ms");
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static String fetch(long id, String url, String tag, String headersJson, long timeoutMs) throws Exception {
        return request(id, tag, url, headersJson, timeoutMs).toString();
    }

    @Implementation
    protected static String traffic(long id) {
        Handle h = handles.get(id);
        return h == null ? "0,0" : h.up.get() + "," + h.down.get();
    }

    @Implementation
    protected static boolean running(long id) {
        return handles.containsKey(id);
    }

    /** Ends the core; a TUN it was given is its own, and is closed with it. */
    @Implementation
    protected static void close(long id) throws java.io.IOException {
        Handle h = handles.remove(id);
        if (h == null) {
            log("core " + id + " is not running");
            return;
        }
        if (h.tun >= 0) android.os.ParcelFileDescriptor.adoptFd((int) h.tun).close();
        log("core " + id + " closed");
    }

    @Implementation
    protected static void attachTun(long id, String config, long tun) throws Exception {
        Handle h = handles.get(id);
        if (h == null) throw new IllegalStateException("no core " + id);
        new JSONObject(config);
        h.tun = tun;
        log("core " + id + " took the TUN " + tun);
    }

    @Implementation
    protected static void setLogger(Logger l) {
        logger = l;
    }

    @Implementation
    protected static void setAssetDir(String dir) {
        assetDir = dir;
    }

    @Implementation
    protected static String version() {
        return "stand-in";
    }

    public static String assetDir() {
        return assetDir;
    }

    private static void log(String line) {
        Logger l = logger;
        if (l != null) l.log(line);
    }

    private static JSONObject request(long id, String tag, String url, String headersJson, long timeoutMs) throws Exception {
        Handle h = handles.get(id);
        if (h == null) throw new IllegalStateException("core: no handle " + id);
        JSONObject out = h.outbounds.get(tag);
        if (out == null) throw new IllegalArgumentException("core: no outbound " + tag);
        JSONObject s = out.optJSONObject("settings");
        if (s == null) s = new JSONObject();
        JSONArray list = s.optJSONArray("vnext");
        if (list == null) list = s.optJSONArray("servers");
        JSONObject server = list != null && list.length() > 0 ? list.getJSONObject(0) : s;
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server.optString("address"), server.optInt("port")), (int) timeoutMs);
        } catch (Exception e) {
            log("dial " + tag + " failed: " + e.getMessage());
            throw new java.io.IOException("dial tcp " + server.optString("address") + ":" + server.optInt("port") + ": connection refused");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout((int) timeoutMs);
            c.setReadTimeout((int) timeoutMs);
            c.setInstanceFollowRedirects(false);
            if (headersJson != null && !headersJson.isEmpty()) {
                JSONObject headers = new JSONObject(headersJson);
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String k = it.next();
                    c.setRequestProperty(k, headers.getString(k));
                }
            }
            int status = c.getResponseCode();
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                if (e.getKey() != null) headers.put(e.getKey().toLowerCase(), String.join(", ", e.getValue()));
            }
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (in) {
                    in.transferTo(body);
                }
            }
            h.up.addAndGet(url.length() + (headersJson == null ? 0 : headersJson.length()) + 64);
            h.down.addAndGet(body.size() + headers.toString().length());
            long ms = (System.nanoTime() - started) / 1_000_000;
            return new JSONObject().put("status", status).put("ms", ms).put("headers", headers)
                    .put("body", body.toString(StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }
}
