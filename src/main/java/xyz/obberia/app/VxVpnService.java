/*
 * Builds the Android VPN tun interface with per-app routing read from stored preferences, and
 * gives callers duplicated descriptors through tunFd. onCreate publishes the running service in
 * the static instance field that Companion reads. onStartCommand puts the service in the
 * foreground and then passes it to the static ready object. onDestroy clears both. tunFd builds
 * the interface lazily on its first call and reuses it until shutdown or onDestroy closes it;
 * tunFd and shutdown share the service's lock.
 */
package xyz.obberia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;

/** Owns the tun file descriptor handed to the native engine. */
public final class VxVpnService extends VpnService {

    public static final Companion Companion = new Companion(null);

    public static final String ACTION_DISCONNECT = "xyz.obberia.app.DISCONNECT";
    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to the same service, so
     * a replaced service's teardown cannot wipe a newer one.
     */
    public static volatile VxVpnService instance = null;
    /**
     * Replaced with a fresh CompletableDeferred each time the published instance is destroyed;
     * onStartCommand passes the service to it through complete.
     */
    public static volatile CompletableDeferred<VxVpnService> ready;
    /**
     * Null until tunFd first builds the interface; shutdown and onDestroy close it and set it back
     * to null.
     */
    private ParcelFileDescriptor tun;

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        public final VxVpnService getInstance() {
            return VxVpnService.instance;
        }

        public final CompletableDeferred<VxVpnService> getReady() {
            return VxVpnService.ready;
        }
    }

    static {
        CompletableDeferred<VxVpnService> initialReady = CompletableDeferredKt.CompletableDeferred(null);

        ready = initialReady;
    }

    private final ParcelFileDescriptor establish() throws PackageManager.NameNotFoundException {
        VpnService.Builder builder = new VpnService.Builder().setSession("Obberia").setMtu(1500).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0).addDnsServer("172.19.0.2").addAddress("fdfe:dcba:9876::1", 126).addRoute("::", 0).setConfigureIntent(Notify.INSTANCE.openApp(this));
        builder.getClass();
        SharedPreferences sharedPreferences = getSharedPreferences("app-routing", 0);
        // Mode and packages come from "app-routing" preferences; an empty set is used when no set
        // is stored or the stored value is null.
        String mode = sharedPreferences.getString("mode", "default");
        Set set = SetsKt.emptySet();
        Set<String> stringSet = sharedPreferences.getStringSet("packages", set);
        if (stringSet == null) {
            stringSet = set;
        }
        Set selected = SetsKt.minus(stringSet, getPackageName());
        // In this branch only the listed apps are routed. Names that aren't installed throw
        // NameNotFoundException and are skipped without being counted, so i counts only successful
        // additions.
        if (Intrinsics.areEqual(mode, "only")) {
            Iterator it = selected.iterator();
            int i = 0;
            while (it.hasNext()) {
                try {
                    builder.addAllowedApplication((String) it.next());
                    i++;
                    // A negative i could only come from int wraparound after more than
                    // Integer.MAX_VALUE additions.
                    if (i < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                } catch (PackageManager.NameNotFoundException unused) {
                }
            }
            // With no allowed app added, the builder would carry no app restriction, so the error
            // is reported and no interface is created.
            if (i <= 0) {
                VxLog.INSTANCE.app("Select at least one installed application for VPN");
                return null;
            }
        } else {
            // The app is always excluded. So is the RuApps bypass list, joined by SetsKt.plus
            // with an empty set, or with the selected set when mode is "bypass"; names that aren't
            // installed are skipped.
            builder.addDisallowedApplication(getPackageName());
            Set bypassApps = CollectionsKt.toSet(RuApps.INSTANCE.bypass(this));
            if (Intrinsics.areEqual(mode, "bypass")) {
                set = selected;
            }
            Iterator it2 = SetsKt.minus(SetsKt.plus(bypassApps, (Iterable) set), getPackageName()).iterator();
            while (it2.hasNext()) {
                try {
                    builder.addDisallowedApplication((String) it2.next()).getClass();
                } catch (PackageManager.NameNotFoundException unused2) {
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setMetered(false);
        }
        // establish() returns null when the app is not prepared for VPN use; null is reported and
        // passed back to the caller.
        ParcelFileDescriptor establish = builder.establish();
        if (establish != null) {
            return establish;
        }
        VxLog.INSTANCE.app("establish");
        return null;
    }

    private final void goForeground(Pair<String, String> notice) {
        Notification vpn = Notify.INSTANCE.vpn(this, Backend.INSTANCE.lang(), notice.getFirst(), notice.getSecond());
        // On API 34 and later the special-use type is passed too; both levels use startForeground
        // with id 1, the same id updateNotification posts under.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, vpn, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, vpn);
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override // android.app.Service
    public void onDestroy() {
        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tun;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Exception unused) {
        }
        this.tun = null;
        // Only the current instance resets the static fields, so a late onDestroy from a replaced
        // service leaves the newer one published.
        if (instance == this) {
            instance = null;
            ready = CompletableDeferredKt.CompletableDeferred(null);
        }
        super.onDestroy();
    }

    @Override // android.net.VpnService
    public void onRevoke() {
        Backend.INSTANCE.onRevoked();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A disconnect request returns early without going foreground or touching ready.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, ACTION_DISCONNECT)) {
            Backend.INSTANCE.disconnectFromNotification();
            // 2 is START_NOT_STICKY, so the system does not recreate the service after killing it.
            return 2;
        } else if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, SERVICE_INTERFACE)) {
            goForeground(Backend.INSTANCE.vpnNotificationText());
            Backend.INSTANCE.connectFromSystem();
        } else {
            goForeground(Backend.INSTANCE.vpnNotificationText());
        }
        ready.complete(this);
        return 2;
    }

    public final synchronized void shutdown() {
        try {
            ParcelFileDescriptor parcelFileDescriptor = this.tun;
            if (parcelFileDescriptor != null) {
                parcelFileDescriptor.close();
            }
        } catch (Exception unused) {
        }
        this.tun = null;
        // 1 is STOP_FOREGROUND_REMOVE, which drops the notification as the service stops.
        stopForeground(1);
        stopSelf();
    }

    public final synchronized int tunFd() throws PackageManager.NameNotFoundException, IOException {
        ParcelFileDescriptor tun = this.tun;
        if (tun == null) {
            tun = establish();
            this.tun = tun;
        }
        // Each call returns a newly duplicated, detached descriptor that the caller owns and must
        // close; this.tun stays open here for later calls.
        return tun.dup().detachFd();
    }

    public final void updateNotification(Pair<String, String> notice) {
        // Posts under id 1, replacing the foreground notification in place.
        notice.getClass();
        NotificationManager systemService = getSystemService(NotificationManager.class);
        systemService.notify(1, Notify.INSTANCE.vpn(this, Backend.INSTANCE.lang(), notice.getFirst(), notice.getSecond()));
    }
}
