/*
 * Ties a subscription URL to its SubInfo, its list of servers, panel rules and optional DNS
 * settings, and converts the whole to and from one JSON object. Store encrypts this JSON for
 * storage and parses it back through fromJson. The url, info and servers keys are required, while
 * panel_rules and dns are optional.
 */
package xyz.obberia.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Subscription {
    public static final Companion Companion = new Companion(null);
    private final JSONObject dns;
    private final SubInfo info;
    private final JSONArray panelRules;
    private final List<Server> servers;
    private final String url;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Subscription fromJson(JSONObject o) throws JSONException {
            // getJSONArray, getString and getJSONObject throw JSONException when servers, url or
            // info is missing or wrong-typed, and Store's load turns that into a null
            // subscription.
            JSONArray arr = o.getJSONArray("servers");
            String string = o.getString("url");
            SubInfo.Companion companion = SubInfo.Companion;
            JSONObject infoObject = o.getJSONObject("info");
            SubInfo fromJson = companion.fromJson(infoObject);
            List<Server> list = new ArrayList<>(arr.length());
            // Servers keep their JSON order; any entry that is not an object makes getJSONObject
            // throw and fails the whole parse.
            for (int i = 0; i < arr.length(); i++) {
                Server.Companion companion2 = Server.Companion;
                JSONObject serverObject = arr.getJSONObject(i);
                list.add(companion2.fromJson(serverObject));
            }
            JSONArray rules = o.optJSONArray("panel_rules");
            // A missing panel_rules becomes an empty array so toJson always writes an array; a
            // missing or non-object dns stays null.
            return new Subscription(string, fromJson, list, rules == null ? new JSONArray() : rules, o.optJSONObject("dns"));
        }
    }

    public Subscription(String url, SubInfo info, List<Server> servers, JSONArray panelRules, JSONObject dns) {
        this.url = url;
        this.info = info;
        this.servers = servers;
        this.panelRules = panelRules;
        this.dns = dns;
    }

    public final String getUrl() {
        return this.url;
    }

    public final SubInfo getInfo() {
        return this.info;
    }

    public final List<Server> getServers() {
        return this.servers;
    }

    public final JSONArray getPanelRules() {
        return this.panelRules;
    }

    public final JSONObject getDns() {
        return this.dns;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("url", this.url).put("info", this.info.toJson());
        List<JSONObject> list = new ArrayList<>(this.servers.size());
        for (Server server : this.servers) {
            list.add(server.toJson());
        }
        // A null dns is written as JSON null, and optJSONObject reads that back as null, so the
        // round trip keeps it absent.
        JSONObject put2 = put.put("servers", new JSONArray(list)).put("panel_rules", this.panelRules).put("dns", this.dns != null ? (Object) this.dns : JSONObject.NULL);
        return put2;
    }
}
