/*
 * Hosts a full-screen WebView that runs a web UI bundled in the app's assets and links it to
 * Backend and to the system VPN and Quick Settings prompts. onCreate sets up edge-to-edge drawing
 * and serves assets under an https address. It also installs Bridge as the page's native interface
 * and sends back presses to the page first. Backend pushes events through Bridge.emit and asks for
 * VPN consent through askConsent, which holds one pending wait in consentWait until the consent
 * screen returns. Insets become CSS variables kept in insetsJs and are reapplied after each page
 * load. A one-time tile prompt runs on the first window focus.
 */
package xyz.obberia.app;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewClientCompat;
import androidx.webkit.internal.AssetHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcherKt;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

public final class MainActivity extends ComponentActivity {
    private static final Companion Companion = new Companion(null);
    /**
     * Background colour of both the container and the WebView, also returned by Companion.getWIN.
     */
    private static final int WIN = -16119023;
    WebView web;
    private Bridge bridge;
    /**
     * At most one pending VPN consent wait. askConsent replaces it and onVpnConsentResult clears
     * it. It is handed FALSE when superseded or when the activity is destroyed.
     */
    private CompletableDeferred<Boolean> consentWait;
    /**
     * Set on the first qualifying window focus, so the automatic tile prompt runs at most once per
     * activity instance.
     */
    private boolean tileRequestAttempted;
    /**
     * True while a tile request is outstanding. It blocks overlapping requests until
     * onTileRequestResult clears it.
     */
    private boolean tileRequestPending;
    /**
     * Stays empty until the first insets pass, and onPageFinished replays it only when it is
     * non-empty.
     */
    String insetsJs = "";
    /**
     * Both launchers are created as fields, so they are registered during construction, as
     * AndroidX requires registration before the activity is started.
     */
    private final ActivityResultLauncher<Intent> vpnConsent = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> j(this, result));
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> g(granted));

    // Entry points used by the lambdas.
    public static WindowInsetsCompat f(MainActivity mainActivity, View view, WindowInsetsCompat insets) {
        return insetsListener$lambda$3(mainActivity, view, insets);
    }

    public static void g(boolean granted) {
        notificationPermissionResult(granted);
    }

    public static Unit i(MainActivity mainActivity, OnBackPressedCallback callback) {
        return backListener$lambda$8(mainActivity, callback);
    }

    public static void j(MainActivity mainActivity, ActivityResult result) {
        onVpnConsentResult(mainActivity, result);
    }

    public static void k(MainActivity mainActivity, boolean z, boolean z2, SharedPreferences sharedPreferences,
            Integer num) {
        onTileRequestResult(mainActivity, z, z2, sharedPreferences, num);
    }

    private static final void notificationPermissionResult(boolean z) {
    }

    /**
     * Backend calls this through ConsentAsker with a Kotlin coroutine continuation. It
     * returns TRUE at once when VpnService.prepare reports that no consent is needed. Otherwise it
     * launches the system consent screen and returns wait.await(continuation), whose value
     * onVpnConsentResult supplies later.
     */
    final Object askConsent(Continuation<? super Boolean> continuation) {
        // On API 33 and above, notification permission is requested alongside the VPN prompt when
        // Notify reports it is not allowed. Its result is not awaited.
        if (Build.VERSION.SDK_INT >= 33 && !Notify.INSTANCE.allowed(this)) {
            this.notificationPermission.launch("android.permission.POST_NOTIFICATIONS");
        }
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            return Boolean.TRUE;
        }
        CompletableDeferred<Boolean> wait = CompletableDeferredKt.CompletableDeferred(null);
        CompletableDeferred<Boolean> previous = this.consentWait;
        // A newer request supersedes an older one: the old wait is given FALSE, so its caller sees
        // a refusal instead of staying pending.
        if (previous != null) {
            previous.complete(Boolean.FALSE);
        }
        this.consentWait = wait;
        this.vpnConsent.launch(prepare);
        return wait.await(continuation);
    }

    // Exposes safe-area and keyboard insets to the page as CSS variables.
    private static final WindowInsetsCompat insetsListener$lambda$3(final MainActivity mainActivity, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        int keyboard = ime.bottom;
        // Padding the view by the keyboard height lifts the page above the keyboard. The other
        // sides stay 0, because the page handles safe areas itself through the CSS variables.
        view.setPadding(0, 0, 0, keyboard);
        final float density = mainActivity.getResources().getDisplayMetrics().density;
        // While the keyboard is open, the bottom safe area is reported as 0 because the padding
        // already covers that space. Otherwise it is bars.bottom.
        final int bottom = keyboard <= 0 ? bars.bottom : 0;
        // Pixels are divided by density to give CSS pixels: a top inset of 132 at density 3.0
        // becomes --sat 44.0px. The script is stored so onPageFinished can reapply it to pages
        // that load after this pass.
        mainActivity.insetsJs = "(()=>{const s=document.documentElement.style;s.setProperty('--sat','" + (bars.top / density) + "px');s.setProperty('--sar','" + (bars.right / density) + "px');s.setProperty('--sab','" + (bottom / density) + "px');s.setProperty('--sal','" + (bars.left / density) + "px');s.setProperty('--kb','" + (keyboard / density) + "px')})()";
        WebView webView = mainActivity.web;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        webView.evaluateJavascript(mainActivity.insetsJs, null);
        return WindowInsetsCompat.CONSUMED;
    }

    // Lets the page handle back first; otherwise the task is sent to the background.
    private static final Unit backListener$lambda$8(final MainActivity mainActivity, OnBackPressedCallback callback) {
        // The page gets first say through window.__vxBack. The result arrives asynchronously, so
        // the back event is consumed here and the decision is made in the callback.
        WebView webView = mainActivity.web;
        if (webView != null) {
            webView.evaluateJavascript("window.__vxBack?window.__vxBack():false",
                    value -> backListener$lambda$8$lambda$7(mainActivity, value));
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("web");
        throw null;
    }

    private static final void backListener$lambda$8$lambda$7(MainActivity mainActivity, String str) {
        // The result arrives JSON-encoded, so only a literal true counts as handled. An absent
        // __vxBack yields false, and a handler returning nothing yields null; both send the task
        // to the background instead of finishing the activity.
        if (Intrinsics.areEqual(str, "true")) {
            return;
        }
        mainActivity.moveTaskToBack(true);
    }

    /**
     * Any failure to start a viewer, such as no app handling the URI, is caught, so a link tap
     * does not crash the activity.
     */
    final void openExternal(Uri uri) {
        try {
            startActivity(new Intent("android.intent.action.VIEW", uri));
        } catch (Exception unused) {
        }
    }

    /**
     * z selects the Russian text over the English one.
     */
    private static final void showTileHint(MainActivity mainActivity, boolean z) {
        Toast.makeText(mainActivity, z ? "Откройте редактор шторки и добавьте Obberia VPN" : "Edit Quick Settings to add Obberia VPN", 1).show();
    }

    /**
     * z is the flag given to requestVpnTile (false for the automatic prompt), z2 selects Russian,
     * and num is the reported result. With z true, num 1 shows the already-added toast, num 2
     * shows nothing, and null or any other code shows the hint. Whatever z is, codes 0, 1 and 2
     * store promptHandled, while null or other codes leave it unset.
     */
    private static final void onTileRequestResult(MainActivity mainActivity, boolean z, boolean z2, SharedPreferences sharedPreferences, Integer num) {
        // Cleared first, so a new request is allowed whatever the outcome.
        mainActivity.tileRequestPending = false;
        if (z && (num == null || num.intValue() != 2)) {
            if (num == null || num.intValue() != 1) {
                showTileHint(mainActivity, z2);
            }
        }
        if (z && num != null && num.intValue() == 1) {
            Toast.makeText(mainActivity, z2 ? "Плитка уже добавлена" : "Tile already added", 0).show();
        }
        if ((num == null || num.intValue() != 2) && (num == null || (num.intValue() != 1 && num.intValue() != 0))) {
            return;
        }
        sharedPreferences.edit().putBoolean("promptHandled", true).apply();
    }

    private static final void onVpnConsentResult(MainActivity mainActivity, ActivityResult result) {
        CompletableDeferred<Boolean> wait = mainActivity.consentWait;
        if (wait != null) {
            // Only -1, Android's RESULT_OK, counts as granted; backing out or any other code gives
            // FALSE.
            Boolean granted = result.getResultCode() == -1;
            wait.complete(granted);
        }
        // Cleared even when no wait was pending, so the next askConsent does not hand FALSE to a
        // wait that was already answered.
        mainActivity.consentWait = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge: pick the platform implementation once and cache it.
        // EdgeToEdge keeps its choice in a static field shared by every activity, so the SDK
        // choice is made once per process.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        // This static setting turns off remote debugging of WebView contents for the whole
        // process.
        WebView.setWebContentsDebuggingEnabled(false);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(WIN);
        WebView webView = new WebView(this);
        webView.setBackgroundColor(WIN);
        webView.setOverScrollMode(2);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        this.web = webView;
        frameLayout.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(frameLayout);
        WebView webView2 = this.web;
        if (webView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        WebSettings settings = webView2.getSettings();
        // JavaScript is required for the VxNative bridge. File and content URLs are refused
        // because assets are served through the https asset host instead.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // A fixed text zoom keeps the system font-size setting from rescaling the layout.
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        // Only one handler is registered, backed by this activity's assets. It becomes the single
        // entry in the handlers list that shouldInterceptRequest walks.
        ArrayList handlers = new ArrayList();
        handlers.add(this);
        WebView webView3 = this.web;
        if (webView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        webView3.setWebViewClient(new WebViewClientCompat() {
            // Serves bundled assets under https://appassets.androidplatform.net/assets/.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                ArrayList entries = handlers;
                int size = entries.size();
                int position = 0;
                while (position < size) {
                    MainActivity entry = (MainActivity) entries.get(position);
                    position++;
                    MainActivity match;
                    // The test ignores entry, so the first entry's assets are used. Together
                    // the first two clauses admit only https, and the authority and the /assets/
                    // prefix must also match.
                    if (!url.getScheme().equals("http")
                            && (url.getScheme().equals("http") || url.getScheme().equals("https"))
                            && url.getAuthority().equals("appassets.androidplatform.net")
                            && url.getPath().startsWith("/assets/")) {
                        match = entry;
                    } else {
                        match = null;
                    }
                    if (match != null) {
                        // For example, /assets/ui/index.html becomes ui/index.html, a path inside
                        // the APK assets.
                        String path = url.getPath().replaceFirst("/assets/", "");
                        try {
                            String assetPath;
                            // A leftover leading slash, as from /assets//x, is dropped, but a lone
                            // "/" is kept.
                            if (path.length() > 1 && path.charAt(0) == '/') {
                                assetPath = path.substring(1);
                            } else {
                                assetPath = path;
                            }
                            InputStream stream = match.getAssets().open(assetPath, 2);
                            // .svgz files are stored gzip-compressed and served decompressed. The
                            // MIME type is AssetHelper.guessMimeType of the path before the slash
                            // strip.
                            InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                            String mimeType = AssetHelper.guessMimeType(path);
                            return new WebResourceResponse(mimeType, null, 200, "OK", Collections.singletonMap("Cache-Control", "private, max-age=31536000"), body);
                        } catch (IOException e) {
                            Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                            // A failed open returns an empty response rather than null, so the
                            // WebView does not fetch that URL itself.
                            return new WebResourceResponse(null, null, null);
                        }
                    }
                }
                // With no match, null lets the WebView load the request normally.
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Navigation on the asset host stays in the WebView. Every other host is handed to
                // openExternal and cancelled here.
                if (Intrinsics.areEqual(request.getUrl().getHost(), "appassets.androidplatform.net")) {
                    return false;
                }
                MainActivity mainActivity = MainActivity.this;
                Uri url2 = request.getUrl();
                mainActivity.openExternal(url2);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Insets can arrive before a document has loaded, so the stored script is replayed
                // after each load.
                if (MainActivity.this.insetsJs.length() > 0) {
                    WebView webView4 = MainActivity.this.web;
                    if (webView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    webView4.evaluateJavascript(MainActivity.this.insetsJs, null);
                }
            }
        });
        WebView webView4 = this.web;
        if (webView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        Bridge bridge = new Bridge(this, webView4);
        this.bridge = bridge;
        WebView webView5 = this.web;
        if (webView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        webView5.addJavascriptInterface(bridge, "VxNative");
        final Bridge bridge2 = this.bridge;
        if (bridge2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            throw null;
        }
        // Backend pushes page events through Bridge.emit and requests VPN consent through
        // askConsent. onDestroy clears both.
        Backend.INSTANCE.setEmitter(new BridgeEmitter(bridge2));
        Backend.INSTANCE.setConsent(new ConsentAsker(this));
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout, (v, insets) -> f(this, v, insets));
        // The back handler is attached only while the lifecycle is not DESTROYED. Its callback
        // goes to the front of the dispatcher's list, so it is tried before earlier handlers.
        OnBackPressedDispatcherKt.addCallback(getOnBackPressedDispatcher(), this, true, callback -> i(this, callback));
        WebView webView6 = this.web;
        if (webView6 != null) {
            // This first load goes through shouldInterceptRequest and is served from
            // assets/ui/index.html.
            webView6.loadUrl("https://appassets.androidplatform.net/assets/ui/index.html");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
    }

    @Override
    public void onDestroy() {
        // Backend stops calling into this activity before the WebView is destroyed.
        Backend.INSTANCE.setEmitter(null);
        Backend.INSTANCE.setConsent(null);
        CompletableDeferred<Boolean> wait = this.consentWait;
        // A pending consent wait is given FALSE, so its caller is not left waiting on a destroyed
        // activity.
        if (wait != null) {
            wait.complete(Boolean.FALSE);
        }
        WebView webView = this.web;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("web");
            throw null;
        }
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Backend is told the app left the foreground, and the page gets app-visibility with
        // "false" before super.onPause. onResume sends "true" after super.onResume.
        Backend.INSTANCE.setInFront(false);
        Bridge bridge = this.bridge;
        if (bridge != null) {
            bridge.emit("app-visibility", "false");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            throw null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Backend.INSTANCE.setInFront(true);
        Bridge bridge = this.bridge;
        if (bridge != null) {
            bridge.emit("app-visibility", "true");
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            throw null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // The automatic prompt passes false, so only a 0, 1 or 2 result stores promptHandled and
        // stops the prompt on later launches. A null result lets it run again in the next activity
        // instance.
        if (!z || Build.VERSION.SDK_INT < 33 || this.tileRequestAttempted || getSharedPreferences("quick-settings", 0).getBoolean("promptHandled", false)) {
            return;
        }
        this.tileRequestAttempted = true;
        requestVpnTile(false);
    }

    /**
     * z controls feedback toasts. Below API 33 the hint toast is the only option, and it appears
     * only when z is true.
     */
    public final void requestVpnTile(final boolean z) {
        final boolean russian = Intrinsics.areEqual(Backend.INSTANCE.lang(), "ru");
        if (Build.VERSION.SDK_INT < 33) {
            if (z) {
                showTileHint(this, russian);
            }
        } else {
            // A call made while a request is outstanding is ignored, including its z.
            if (this.tileRequestPending) {
                return;
            }
            final SharedPreferences sharedPreferences = getSharedPreferences("quick-settings", 0);
            this.tileRequestPending = true;
            // The callback gets z, russian and the preferences, the same values onTileRequestResult
            // takes.
            getSystemService(StatusBarManager.class).requestAddTileService(new ComponentName(this, VpnTile.class), getString(R.string.app_name), Icon.createWithResource(this, R.drawable.ic_vpn_tile), getMainExecutor(), result -> k(this, z, russian, sharedPreferences, result));
        }
    }

    private static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final int getWIN() {
            return MainActivity.WIN;
        }

        private Companion() {
        }
    }
}
