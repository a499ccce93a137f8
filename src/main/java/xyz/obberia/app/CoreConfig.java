/*
 * Assembles JSON configuration objects for the proxy core: a complete tunnel config in build, a
 * multi-outbound config in probe, and the tun inbound in tunInbound. build copies the server
 * outbound, then lays out routing rules in a fixed priority order. That order runs from fixed
 * system rules, through the user's direct and proxy lists parsed by ownRules with isIpOrNet and
 * isDomain, then panel rules filtered by filterPanelRules, to country defaults and a catch-all to
 * the proxy. The singleton keeps no mutable state. The static SITES and IPS sets decide which
 * geosite and geoip lists panel rules may reference.
 */
package xyz.obberia.app;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

public final class CoreConfig {
    public static final String PROBE_URL = "https://www.gstatic.com/generate_204";
    public static final String TUN_ADDR4 = "172.19.0.1";
    public static final String TUN_ADDR6 = "fdfe:dcba:9876::1";
    /**
     * build also adds a rule sending traffic addressed to this IP to the block outbound.
     */
    public static final String TUN_DNS4 = "172.19.0.2";
    public static final int TUN_MTU = 1500;
    /**
     * Geosite list names that panel rules may reference, kept in uppercase because
     * filterPanelRules uppercases names before the lookup.
     */
    private static final Set<String> SITES = Collections.singleton("CATEGORY-RU");
    /**
     * Geoip list names allowed in panel rules, filled in the static block with RU and PRIVATE.
     */
    private static final Set<String> IPS;
    /**
     * Extra direct-routed domains that build appends after geosite:category-ru in one direct rule.
     */
    private static final List<String> EXTRA_DIRECT = CollectionsKt.listOf(new String[]{"domain:bitrix.info", "domain:showip.net"});
    private static final Pattern IPV4 = Pattern.compile("^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$");
    /**
     * Only checks the character set. isIpOrNet also requires 2 to 7 colons, and its input must
     * already be lowercase.
     */
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-f:.]+$");
    public static final CoreConfig INSTANCE = new CoreConfig();
    /**
     * ownRules caps entries with the literal 500, so this constant and that literal must change
     * together.
     */
    public static final int OWN_ROUTES_MAX = 500;

    static {
        LinkedHashSet<String> ips = new LinkedHashSet<>(MapsKt.mapCapacity(2));
        ips.add("RU");
        ips.add("PRIVATE");
        IPS = ips;
    }

    private CoreConfig() {
    }

    /**
     * Sniffing settings for the tun inbound: HTTP, TLS and QUIC traffic is inspected, and with
     * routeOnly the detected host is used only for routing decisions.
     */
    private final JSONObject sniffing() throws JSONException {
        return new JSONObject().put("enabled", true).put("destOverride", new JSONArray(CollectionsKt.listOf(new String[]{"http", "tls", "quic"}))).put("routeOnly", true);
    }

    /**
     * Builds a routing rule of type field, taking each pair's first element as the key and its
     * second as the value, in order. A repeated key keeps the last value.
     */
    private final JSONObject rule(Pair... pairs) throws JSONException {
        JSONObject rule = new JSONObject().put("type", "field");
        for (Pair pair : pairs) {
            rule.put((String) pair.getFirst(), pair.getSecond());
        }
        return rule;
    }

    // Keeps panel rules whose geosite/geoip lists are bundled; entries referring to other lists are dropped.
    private final List<JSONObject> filterPanelRules(JSONArray rules) throws JSONException {
        ArrayList<JSONObject> result = new ArrayList<>();
        int length = rules.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = rules.optJSONObject(i);
            String text;
            // Non-object entries are skipped. Each kept rule is reparsed from its text, so the
            // edits below never alter the caller's array.
            if (!(optJSONObject == null || (text = optJSONObject.toString()) == null)) {
                JSONObject rule = new JSONObject(text);
                boolean keep = true;
                // Checks the domain array against SITES and the ip array against IPS. A rule with
                // neither array passes through unchanged.
                for (Triple spec : CollectionsKt.listOf(new Triple[]{new Triple("domain", "geosite:", SITES), new Triple("ip", "geoip:", IPS)})) {
                    String key = (String) spec.getFirst();
                    String prefix = (String) spec.getSecond();
                    Set set = (Set) spec.getThird();
                    JSONArray array = rule.optJSONArray(key);
                    if (array != null) {
                        JSONArray kept = new JSONArray();
                        int n = array.length();
                        for (int j = 0; j < n; j++) {
                            String value = array.optString(j);
                            Locale locale = Locale.ROOT;
                            String low = value.toLowerCase(locale);
                            boolean allowed;
                            // ext: lists are always dropped. Entries without the geo prefix, such
                            // as domain:example.com or plain IPs, are always kept.
                            if (low.startsWith("ext:")) {
                                allowed = false;
                            } else if (!low.startsWith(prefix)) {
                                allowed = true;
                            } else {
                                // list name without the prefix and any "@attribute" suffix
                                String bare = StringsKt.removePrefix(low, (CharSequence) prefix);
                                String name = StringsKt.substringBefore(bare, '@', bare);
                                String upperCase = name.toUpperCase(locale);
                                // Example: geosite:category-ru@cn becomes category-ru, then
                                // CATEGORY-RU, which is in SITES. geoip:!ru becomes !RU, then RU,
                                // so a leading ! is ignored for the lookup.
                                String list = StringsKt.removePrefix(upperCase, (CharSequence) "!");
                                allowed = set.contains(list);
                            }
                            if (allowed) {
                                kept.put(value);
                            } else {
                                VxLog.INSTANCE.app("panel rule: " + value + " skipped (list not bundled)");
                            }
                        }
                        // If every entry of an array was dropped, the whole rule is discarded
                        // rather than kept without that condition, even when the other array
                        // survived.
                        if (kept.length() == 0) {
                            keep = false;
                        } else {
                            rule.put(key, kept);
                        }
                    }
                }
                if (keep) {
                    result.add(rule);
                }
            }
        }
        return result;
    }

    // Accepts an IPv4/IPv6 address with an optional "/prefix" in the valid range.
    private final boolean isIpOrNet(String entry) {
        String addr = StringsKt.substringBefore(entry, '/', entry);
        Integer prefix;
        if (StringsKt.contains(entry, '/', false)) {
            int slash = StringsKt.lastIndexOf(entry, '/', StringsKt.getLastIndex(entry), false);
            prefix = StringsKt.toIntOrNull(slash != -1 ? entry.substring(slash + 1, entry.length()) : entry);
            if (prefix == null) {
                return false;
            }
        } else {
            prefix = null;
        }
        int maxPrefix;
        if (IPV4.matcher(addr).matches()) {
            maxPrefix = 32;
        } else {
            if (!StringsKt.contains(addr, ':', false) || !IPV6.matcher(addr).matches()) {
                return false;
            }
            // IPv6 needs 2 to 7 colons. ::1 has two and passes, while 1:2 matches the pattern but
            // has one and fails.
            int colons = 0;
            for (int k = 0; k < addr.length(); k++) {
                if (addr.charAt(k) == ':') {
                    colons++;
                }
            }
            if (2 > colons || colons >= 8) {
                return false;
            }
            maxPrefix = 128;
        }
        // A negative prefix such as -1 parses as an integer and is rejected here.
        if (prefix != null) {
            IntRange range = new IntRange(0, maxPrefix);
            int num = prefix;
            if (num < 0 || num > range.getLast()) {
                return false;
            }
        }
        return true;
    }

    private final List<JSONObject> ownRules(List<String> entries, String outboundTag) throws JSONException {
        List max;
        JSONObject domainRule;
        JSONObject ipRule = null;
        ArrayList domains = new ArrayList();
        ArrayList ips = new ArrayList();
        // only the first OWN_ROUTES_MAX entries are used
        if (500 < entries.size()) {
            ArrayList result = new ArrayList(500);
            int count = 0;
            for (Object next : entries) {
                result.add(next);
                count++;
                if (count == 500) {
                    break;
                }
            }
            // The size checks only pick an equivalent list form. The content is the first 500
            // entries, in order.
            int size = result.size();
            if (size == 0) {
                max = CollectionsKt.emptyList();
            } else if (size != 1) {
                max = result;
            } else {
                max = CollectionsKt.listOf(result.get(0));
            }
        } else {
            max = CollectionsKt.toList(entries);
        }
        Iterator it = max.iterator();
        while (it.hasNext()) {
            String raw = (String) it.next();
            String low = StringsKt.trim((CharSequence) raw).toString();
            Locale locale = Locale.ROOT;
            String line = low.toLowerCase(locale);
            // Addresses are tested first because isDomain also accepts dotted digits such as
            // 10.0.0.1.
            if (isIpOrNet(line)) {
                ips.add(line);
            } else {
                Object converted;
                try {
                    // Converts internationalized names to their ASCII xn-- form. A conversion
                    // failure yields null, and the entry is skipped.
                    converted = IDN.toASCII(line, IDN.ALLOW_UNASSIGNED).toLowerCase(locale);
                } catch (Throwable e) {
                    converted = null;
                }
                String ascii = (String) converted;
                if (ascii != null && isDomain(ascii)) {
                    domains.add("domain:".concat(ascii));
                }
            }
        }
        if (!domains.isEmpty()) {
            domainRule = rule(new Pair("domain", new JSONArray(domains)), new Pair("outboundTag", outboundTag));
        } else {
            domainRule = null;
        }
        if (!ips.isEmpty()) {
            ipRule = rule(new Pair("ip", new JSONArray(ips)), new Pair("outboundTag", outboundTag));
        }
        JSONObject[] candidates = {domainRule, ipRule};
        ArrayList<JSONObject> rules = new ArrayList<>();
        for (JSONObject candidate : candidates) {
            if (candidate != null) {
                rules.add(candidate);
            }
        }
        return rules;
    }

    // Lowercase ASCII host name with at least one dot and valid labels.
    private final boolean isDomain(String name) {
        // Names over 253 chars or without a dot fail. split keeps empty labels, so a..b or a
        // trailing dot fails on the empty label.
        if (name.length() <= 253 && StringsKt.contains(name, '.', false)) {
            List labels = StringsKt.split(name, new char[]{'.'}, false, 0);
            if (!labels.isEmpty()) {
                for (String label : (List<String>) labels) {
                    // Each label needs 1 to 63 chars and may not start or end with a hyphen.
                    if (label.length() > 0 && label.length() <= 63 && (label.length() <= 0 || !CharsKt.equals(label.charAt(0), '-', false))
                            && (label.length() <= 0 || !CharsKt.equals(label.charAt(label.length() - 1), '-', false))) {
                        for (int i = 0; i < label.length(); i++) {
                            char c = label.charAt(i);
                            // '{' follows 'z' and ':' follows '9', so only a to z, 0 to 9 and
                            // hyphen pass. Uppercase fails, which is why callers lowercase first.
                            if (!('a' <= c && c < '{') && !('0' <= c && c < ':') && c != '-') {
                                return false;
                            }
                        }
                        continue;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the tun inbound tagged tun, matching the inboundTag of build's DNS rule, on
     * interface xray0 with MTU 1500 and the sniffing settings.
     */
    public final JSONObject tunInbound() throws JSONException {
        JSONObject put = new JSONObject().put("tag", "tun").put("protocol", "tun").put("settings", new JSONObject().put("name", "xray0").put("mtu", 1500)).put("sniffing", sniffing());
        return put;
    }

    public final JSONObject build(JSONObject xrayJson, JSONArray sourceRules, JSONObject cfgDns, List<String> routeProxy, List<String> routeDirect) throws JSONException {
        // Copied through its text, so setting the tag leaves the caller's object untouched.
        JSONObject proxyOut = new JSONObject(xrayJson.toString()).put("tag", "proxy");
        JSONArray rules = new JSONArray();
        // DNS queries to port 53 from the tun inbound go to the dns-out outbound, and traffic
        // addressed to TUN_DNS4 itself is blocked.
        rules.put(rule(new Pair("inboundTag", new JSONArray(CollectionsKt.listOf("tun"))), new Pair("port", "53"), new Pair("outboundTag", "dns-out")));
        rules.put(rule(new Pair("ip", new JSONArray(CollectionsKt.listOf(TUN_DNS4))), new Pair("outboundTag", "block")));
        rules.put(rule(new Pair("ip", new JSONArray(CollectionsKt.listOf("geoip:private"))), new Pair("outboundTag", "direct")));
        for (JSONObject put : ownRules(routeDirect, "direct")) {
            rules.put(put);
        }
        for (JSONObject put2 : ownRules(routeProxy, "proxy")) {
            rules.put(put2);
        }
        for (JSONObject put3 : filterPanelRules(sourceRules)) {
            rules.put(put3);
        }
        List categoryRu = CollectionsKt.listOf("geosite:category-ru");
        ArrayList directDomains = new ArrayList(categoryRu.size() + EXTRA_DIRECT.size());
        directDomains.addAll(categoryRu);
        directDomains.addAll(EXTRA_DIRECT);
        rules.put(rule(new Pair("domain", new JSONArray(directDomains)), new Pair("outboundTag", "direct")));
        rules.put(rule(new Pair("ip", new JSONArray(CollectionsKt.listOf("geoip:ru"))), new Pair("outboundTag", "direct")));
        rules.put(rule(new Pair("network", "tcp,udp"), new Pair("outboundTag", "proxy")));
        // cfgDns is copied too, so adding queryStrategy does not change the caller's object.
        JSONObject dns = cfgDns != null ? new JSONObject(cfgDns.toString()) : new JSONObject().put("servers", new JSONArray(CollectionsKt.listOf(new String[]{"1.1.1.1", "1.0.0.1"})));
        // Forced to UseIPv4 even when cfgDns sets another value.
        dns.put("queryStrategy", "UseIPv4");
        // Every outboundTag used by the rules (proxy, direct, block, dns-out) is defined here.
        // Inbounds stay empty, and stats plus the system policy enable per-outbound uplink and
        // downlink counters.
        JSONObject put4 = new JSONObject().put("log", new JSONObject().put("loglevel", "warning").put("access", "none")).put("dns", dns).put("inbounds", new JSONArray()).put("outbounds", new JSONArray().put(proxyOut).put(new JSONObject().put("tag", "direct").put("protocol", "freedom")).put(new JSONObject().put("tag", "block").put("protocol", "blackhole")).put(new JSONObject().put("tag", "dns-out").put("protocol", "dns"))).put("routing", new JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules)).put("stats", new JSONObject()).put("policy", new JSONObject().put("system", new JSONObject().put("statsOutboundUplink", true).put("statsOutboundDownlink", true)));
        return put4;
    }

    /**
     * Builds a config with a copy of each given outbound, tagged p0, p1 and so on in list order,
     * plus a direct freedom outbound, and no inbounds or routing. Three inputs give tags p0, p1,
     * p2 and four outbounds in all.
     */
    public final JSONObject probe(List<? extends JSONObject> xrayJsons) throws JSONException {
        JSONArray outbounds = new JSONArray();
        int i = 0;
        for (Object obj : xrayJsons) {
            int i2 = i + 1;
            // Guards against the index wrapping negative past Integer.MAX_VALUE entries.
            if (i >= 0) {
                outbounds.put(new JSONObject(((JSONObject) obj).toString()).put("tag", "p" + i));
                i = i2;
            } else {
                throw new ArithmeticException("Index overflow has happened.");
            }
        }
        outbounds.put(new JSONObject().put("tag", "direct").put("protocol", "freedom"));
        JSONObject put = new JSONObject().put("log", new JSONObject().put("loglevel", "error").put("access", "none")).put("inbounds", new JSONArray()).put("outbounds", outbounds);
        return put;
    }
}
