/*
 * The host's part that Robolectric doesn't play: the Android system around the app. It starts the
 * servers' stand-ins, creates the services the app starts (and ends those that stop themselves),
 * answers the VPN consent screen as the run says, runs the main looper, and hands back the scripts
 * the page would have received. Tests and the launcher drive the app through it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

public final class Host {
    private static final Pattern DONE = Pattern.compile("^window\\.__vx&&window\\.__vx\\.done\\((\\d+),(true|false),(.*)\\)$", Pattern.DOTALL);
    private static final Pattern EMIT = Pattern.compile("^window\\.__vx&&window\\.__vx\\.emit\\(\"([^\"]*)\",(.*)\\)$", Pattern.DOTALL);
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Activity> activities = new ArrayList<>();
    /** The user's answer on the VPN consent screen; null leaves the screen open. */
    public static volatile Boolean consent = true;

    private Host() {
    }

    public static void start() throws Exception {
        if (java.security.Security.getProvider("AndroidKeyStore") == null) {
            java.security.Security.addProvider(new AndroidKeyStore());
        }
        Servers.start();
        reset();
    }

    /** A new app: no services or activities yet, and the user's default answers. */
    public static void reset() {
        services.clear();
        activities.clear();
        consent = true;
        Platform.TileRequestShadow.answer = 2;
        Platform.TileRequestShadow.requests.clear();
        pageScripts();
    }

    /** One turn of the system: services started or stopped, and the main looper's work. */
    @SuppressWarnings("unchecked")
    public static void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            c.withIntent(intent).startCommand(0, 1);
        }
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
        answerConsent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; false when the time runs out. */
    public static boolean until(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            pump();
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** Lets the host answer the screens that activity opens for a result. */
    public static void watch(Activity activity) {
        activities.add(activity);
    }

    /**
     * The user's answer on the VPN consent screen, given to the newest watched activity still
     * open, which opened it: once allowed, the system remembers it and VpnService.prepare answers
     * null.
     */
    private static void answerConsent() {
        Activity activity = null;
        for (Activity a : activities) if (!a.isFinishing() && !a.isDestroyed()) activity = a;
        if (activity == null) return;
        var shadow = shadowOf(activity);
        if (consent == null || shadow.peekNextStartedActivityForResult() == null) return;
        var started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        if (consent) ShadowVpnService.setPrepareResult(null);
    }

    /**
     * What a script hands the page: {"done", id, ok, value} for an answer, {"event", name, data}
     * for an event, null for anything else.
     */
    public static String[] parse(String script) {
        Matcher m = DONE.matcher(script);
        if (m.matches()) return new String[] {"done", m.group(1), m.group(2), m.group(3)};
        m = EMIT.matcher(script);
        return m.matches() ? new String[] {"event", m.group(1), m.group(2)} : null;
    }

    /** A page's request for url, as the WebView would make it. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The scripts given to the page since the last call, oldest first. */
    public static List<String> pageScripts() {
        synchronized (Platform.WebViewShadow.scripts) {
            List<String> out = new ArrayList<>();
            for (Object[] s : Platform.WebViewShadow.scripts) out.add((String) s[0]);
            Platform.WebViewShadow.scripts.clear();
            return out;
        }
    }
}
