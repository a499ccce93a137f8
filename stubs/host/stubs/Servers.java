/*
 * Stand-ins for the servers the app talks to, all over HTTPS on 127.0.0.1:443 (the hosts are mapped
 * to this machine by stubs/hosts), with one self-signed certificate that start() makes with the
 * JDK's keytool and that the host trusts (SSLContext.setDefault), never the app:
 * - the subscription panel, the update host and any other file host: stubs/data/www/<host>/<path>,
 *   with the response headers from <file>.headers; a missing file is a 404;
 * - ipwho.is and ipinfo.io: the caller's address, located from stubs/data/ip.json, in each one's
 *   own answer shape;
 * - www.gstatic.com/generate_204: 204;
 * - the billing server: answers each action in the shape Billing checks, from the request; it
 *   never reports a paid order.
 * And the VPN servers that the profiles' outbounds name: plain listeners on 127.0.0.1 ports.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servers {
    public static final Path DATA = Path.of(System.getProperty("stubs.data", "stubs/data"));
    private static final String HOSTS = "dns:nimbal-shop.example,dns:nimbal-main.example,dns:www.obberia.xyz,"
            + "dns:ipwho.is,dns:ipinfo.io,dns:www.gstatic.com,dns:www.billing-host.example,dns:ya.ru";
    private static HttpsServer server;
    private static final Map<Integer, ServerSocket> vpnServers = new ConcurrentHashMap<>();
    /** What the billing stand-in has offered and opened, by id. */
    private static final Map<String, JSONObject> quotes = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** By host, the headers (by lower-case name) of the last request it got; for the tests. */
    public static final Map<String, Map<String, String>> lastHeaders = new ConcurrentHashMap<>();

    private Servers() {
    }

    /** Starts the HTTPS stand-ins once per process and opens every VPN server the profiles name. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = "stand-in".toCharArray();
        File store = File.createTempFile("stubs", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(pass),
                "-alias", "stubs", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2", "-dname", "CN=stubs",
                "-ext", "SAN=" + HOSTS).redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext serverSide = SSLContext.getInstance("TLS", "SunJSSE");
        serverSide.init(kmf.getKeyManagers(), null, null);
        // The host's trust: the stand-ins' certificate, for every HTTPS client in this process.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        SSLContext clientSide = SSLContext.getInstance("TLS", "SunJSSE");
        clientSide.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientSide);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSide.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(serverSide));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", Servers::handle);
        server.start();
        for (int port : profilePorts()) openVpn(port);
    }

    /** A VPN server: accepts and closes connections on 127.0.0.1:port. */
    public static void openVpn(int port) throws IOException {
        if (vpnServers.containsKey(port)) return;
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        vpnServers.put(port, socket);
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    s.getInputStream();
                } catch (IOException e) {
                    return;
                }
            }
        }, "vpn server " + port);
        t.setDaemon(true);
        t.start();
    }

    public static void closeVpn(int port) throws IOException {
        ServerSocket s = vpnServers.remove(port);
        if (s != null) s.close();
    }

    private static java.util.Set<Integer> profilePorts() throws Exception {
        java.util.Set<Integer> ports = new java.util.TreeSet<>();
        if (!Files.isDirectory(DATA.resolve("www"))) return ports;
        try (var files = Files.walk(DATA.resolve("www"))) {
            for (Path p : files.filter(f -> f.getFileName().toString().equals("json")).toList()) {
                JSONArray configs = new JSONArray(Files.readString(p));
                for (int i = 0; i < configs.length(); i++) {
                    JSONArray outs = configs.getJSONObject(i).optJSONArray("outbounds");
                    for (int j = 0; outs != null && j < outs.length(); j++) {
                        JSONObject s = outs.getJSONObject(j).optJSONObject("settings");
                        JSONArray vnext = s == null ? null : s.optJSONArray("vnext");
                        if (vnext == null && s != null) vnext = s.optJSONArray("servers");
                        if (vnext != null && "127.0.0.1".equals(vnext.getJSONObject(0).optString("address"))) {
                            ports.add(vnext.getJSONObject(0).getInt("port"));
                        }
                    }
                }
            }
        }
        return ports;
    }

    private static void handle(HttpExchange ex) {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> headers = new java.util.TreeMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(", ", v)));
            lastHeaders.put(host, headers);
            switch (host) {
                case "www.gstatic.com" -> send(ex, path.equals("/generate_204") ? 204 : 404, null, "");
                case "ipwho.is" -> ipwho(ex);
                case "ipinfo.io" -> ipinfo(ex);
                case "www.billing-host.example" -> billing(ex);
                default -> file(ex, host, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static void file(HttpExchange ex, String host, String path) throws Exception {
        Path f = DATA.resolve("www").resolve(host).resolve(path.substring(1)).normalize();
        if (!f.startsWith(DATA.resolve("www")) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        Path headers = f.resolveSibling(f.getFileName() + ".headers");
        if (Files.isRegularFile(headers)) {
            for (String line : Files.readAllLines(headers)) {
                int colon = line.indexOf(':');
                if (colon > 0) ex.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String name = f.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : name.endsWith("json") ? "application/json" : "application/octet-stream");
        byte[] bytes = Files.readAllBytes(f);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Where the caller is, from stubs/data/ip.json; null for an address it doesn't list. */
    private static JSONObject locate(HttpExchange ex) throws Exception {
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        JSONObject all = new JSONObject(Files.readString(DATA.resolve("ip.json")));
        JSONObject where = all.optJSONObject(ip);
        return where == null ? null : new JSONObject(where.toString()).put("ip", ip);
    }

    /**
     * Answers with only success, ip, country_code, city, latitude and longitude, while the public
     * ipwho.is also sends further fields such as region, continent and timezone.
     */
    private static void ipwho(HttpExchange ex) throws Exception {
        JSONObject where = locate(ex);
        JSONObject out = where == null
                ? new JSONObject().put("success", false).put("message", "Reserved range")
                : new JSONObject().put("success", true).put("ip", where.getString("ip"))
                        .put("country_code", where.getString("country_code")).put("city", where.getString("city"))
                        .put("latitude", where.getDouble("latitude")).put("longitude", where.getDouble("longitude"));
        send(ex, 200, "application/json", out.toString());
    }

    /**
     * Answers with only ip, city, country and loc, while the public ipinfo.io also sends fields
     * such as region, org, postal and timezone.
     */
    private static void ipinfo(HttpExchange ex) throws Exception {
        JSONObject where = locate(ex);
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        JSONObject out = where == null
                ? new JSONObject().put("ip", ip).put("bogon", true)
                : new JSONObject().put("ip", ip).put("city", where.getString("city"))
                        .put("country", where.getString("country_code"))
                        .put("loc", where.getDouble("latitude") + "," + where.getDouble("longitude"));
        send(ex, 200, "application/json", out.toString());
    }

    private static String hex32(String seed) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(("stand-in:" + seed).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i]));
        return sb.toString();
    }

    /** One reply per action, in the shape Billing.publicResponse$app accepts. */
    private static void billing(HttpExchange ex) throws Exception {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, "text/plain", "");
            return;
        }
        JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject data = req.getJSONObject("data");
        long now = System.currentTimeMillis() / 1000;
        String device = hex32("device:" + req.getString("hw"));
        JSONObject out = new JSONObject().put("ok", true).put("sandbox", false);
        switch (req.getString("action")) {
            case "pair", "resolve", "remove" -> out.put("channel", "web").put("trusted", false)
                    .put("device_id", device)
                    .put("device_name", "Android · " + device.substring(0, 6).toUpperCase())
                    .put("pairing", new JSONObject()
                            .put("code", String.format("%06d", Math.floorMod(req.getString("nonce").hashCode(), 1_000_000)))
                            .put("expires_at", now + 600));
            case "quote" -> {
                String op = data.getString("operation");
                int months = data.optInt("months", 0);
                long amount = switch (op) {
                    case "topup" -> data.getInt("amount");
                    case "slots" -> 99L * data.getInt("extra");
                    case "change" -> 199L * months * data.getInt("devices");
                    default -> 199L * months;
                };
                String id = hex32("quote:" + req.getString("nonce"));
                out.put("quote_id", id).put("operation", op).put("plan", data.optString("plan", "vpn"))
                        .put("limit", op.equals("topup") ? 0 : data.optInt("devices", 3)).put("months", months)
                        .put("amount", amount).put("balance", 0)
                        .put("methods", new JSONArray(op.equals("topup") ? List.of("sbp", "card") : List.of("balance", "sbp", "card")))
                        .put("downgrade", false).put("expires_at", now + 900);
                quotes.put(id, out);
            }
            case "order" -> {
                JSONObject quote = quotes.get(data.getString("quote_id"));
                if (quote == null) {
                    out = new JSONObject().put("ok", false).put("error", "unknown_quote");
                } else {
                    String method = data.getString("method");
                    String op = quote.getString("operation");
                    // A balance payment is taken at once: here it is refused, as nothing is paid.
                    out = method.equals("balance") && op.equals("topup")
                            ? new JSONObject().put("ok", false).put("error", "method_unavailable")
                            : order(hex32("order:" + req.getString("nonce")), op, method, quote.getLong("amount"),
                                    method.equals("balance") ? "cancelled" : "pending", now);
                    if (out.optBoolean("ok")) orders.put(out.getString("order_id"), out);
                }
            }
            case "status", "cancel" -> {
                JSONObject order = orders.get(data.getString("order_id"));
                if (order == null) {
                    out = new JSONObject().put("ok", false).put("error", "unknown_order");
                } else {
                    if (req.getString("action").equals("cancel")) order.put("status", "cancelled");
                    out = order;
                }
            }
            default -> out = new JSONObject().put("ok", false).put("error", "unknown_action");
        }
        send(ex, 200, "application/json", out.toString());
    }

    private static JSONObject order(String id, String op, String method, long amount, String status, long now) throws Exception {
        return new JSONObject().put("ok", true).put("sandbox", false).put("order_id", id).put("operation", op)
                .put("method", method).put("amount", amount).put("status", status).put("expires_at", now + 900);
    }
}
