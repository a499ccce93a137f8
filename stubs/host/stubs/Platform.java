/*
 * Stand-ins for the platform parts Robolectric leaves out that the app's jobs reach: the TUN that
 * VpnService.Builder.establish hands over (a file) and the descriptor calls made on it, the
 * system's answer to a Quick Settings tile request (the user's answer, set by the run), a tile's
 * activity start, and the scripts the page would receive from evaluateJavascript (recorded, as no
 * page runs here). Each is a Robolectric shadow named in robolectric.properties.
 */
package stubs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.TileService;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class Platform {
    private Platform() {
    }

    /**
     * The TUN: a file per establish. What the builder was given (addresses, routes and DNS
     * servers, whose parsing needs Android's libcore, and the apps) is kept for the tests.
     */
    @Implements(VpnService.Builder.class)
    public static class TunShadow {
        public static final List<String> lastNetwork = new ArrayList<>();
        private final List<String> network = new ArrayList<>();
        @RealObject private VpnService.Builder builder;

        private VpnService.Builder add(String what) {
            network.add(what);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return add("address " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return add("route " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return add("dns " + address);
        }

        /** Like the system, refuses an app that isn't installed. */
        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) throws NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            return add("allow " + packageName);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) throws NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            return add("disallow " + packageName);
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            synchronized (lastNetwork) {
                lastNetwork.clear();
                lastNetwork.addAll(network);
            }
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** detachFd and adoptFd on top of Robolectric's file-backed descriptors. */
    @Implements(ParcelFileDescriptor.class)
    public static class FdShadow extends ShadowParcelFileDescriptor {
        private static final Map<Integer, File> detached = new ConcurrentHashMap<>();
        private static final AtomicInteger nextFd = new AtomicInteger(100);

        @Implementation
        protected int detachFd() throws IOException {
            int fd = nextFd.getAndIncrement();
            detached.put(fd, ReflectionHelpers.getField(this, "origFile"));
            close();
            return fd;
        }

        @Implementation
        protected static ParcelFileDescriptor adoptFd(int fd) {
            File file = detached.remove(fd);
            try {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (IOException | NullPointerException e) {
                throw new IllegalArgumentException("fd " + fd + " is not open", e);
            }
        }

        /** Descriptors handed out and not yet adopted back. */
        public static int openDetached() {
            return detached.size();
        }
    }

    /** The user's answer to "add the tile?": a StatusBarManager result code. */
    @Implements(value = android.app.StatusBarManager.class, minSdk = 33)
    public static class TileRequestShadow extends ShadowStatusBarManager {
        public static volatile int answer = 2;
        public static final List<ComponentName> requests = new ArrayList<>();

        @Implementation
        protected void requestAddTileService(ComponentName tile, CharSequence label, Icon icon, Executor executor,
                Consumer<Integer> callback) {
            requests.add(tile);
            int result = answer;
            executor.execute(() -> callback.accept(result));
        }
    }

    /** A tile's startActivityAndCollapse(PendingIntent) (API 34): the system sends the intent. */
    @Implements(TileService.class)
    public static class TileServiceShadow extends ShadowTileService {
        @Implementation(minSdk = 34)
        protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
            intent.send();
        }
    }

    /** Every script given to a WebView, with its callback, in order. */
    @Implements(WebView.class)
    public static class WebViewShadow extends ShadowWebView {
        public static final List<Object[]> scripts = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (scripts) {
                scripts.add(new Object[] {script, callback});
            }
        }
    }
}
