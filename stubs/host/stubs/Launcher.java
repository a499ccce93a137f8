/*
 * The start: the host's part and no more. It has Robolectric (the Android host here) create App and
 * MainActivity, with the servers' stand-ins running, shows that the page is served from the
 * assets, then reads bridge calls from the file named by -Dcalls (one `cmd {json}` a line, as the
 * page sends them through VxNative; `sleep N` lets N seconds pass; # starts a comment), hands each
 * to the page's VxNative interface and prints what the page would receive: "< done id ok value"
 * for an answer, "< event name data" for an event.
 * Run: mvn -q test-compile exec:exec@start -Dcalls=stubs/calls.txt
 */
package stubs;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import xyz.obberia.app.Bridge;
import xyz.obberia.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Launcher.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Before App starts: the servers' stand-ins. */
    @BeforeClass
    public static void startHost() throws Exception {
        Host.start();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.watch(activity);
        WebView web = ReflectionHelpers.getField(activity, "web");
        ShadowWebView page = Shadows.shadowOf(web);
        String url = page.getLastLoadedUrl();
        WebResourceResponse served = page.getWebViewClient().shouldInterceptRequest(web, Host.request(url));
        System.out.println("page " + url + " " + served.getStatusCode() + " " + served.getMimeType() + " "
                + served.getData().readAllBytes().length + " bytes");
        Bridge bridge = (Bridge) page.getJavascriptInterface("VxNative");
        print(1000);
        int id = 0;
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("sleep ")) {
                print(Long.parseLong(line.substring(6).trim()) * 1000);
                continue;
            }
            int space = line.indexOf(' ');
            String cmd = space < 0 ? line : line.substring(0, space);
            String json = space < 0 ? "{}" : line.substring(space + 1).trim();
            System.out.println("> " + cmd + " " + json);
            final int call = ++id;
            bridge.invoke(call, cmd, json);
            final boolean[] answered = {false};
            long end = System.currentTimeMillis() + 60_000;
            while (!answered[0] && System.currentTimeMillis() < end && !cmd.equals("quit_app")) {
                Host.pump();
                for (String s : Host.pageScripts()) answered[0] |= show(s, call);
                Thread.sleep(10);
            }
            print(1000);
        }
    }

    /** Prints what reaches the page during ms milliseconds. */
    private static void print(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Host.pump();
            for (String s : Host.pageScripts()) show(s, -1);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Prints one script as the page would take it; true when it answers call. */
    private static boolean show(String script, int call) {
        String[] p = Host.parse(script);
        if (p == null) return false;
        System.out.println("< " + String.join(" ", p));
        return p[0].equals("done") && Integer.parseInt(p[1]) == call;
    }
}
