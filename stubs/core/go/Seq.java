/*
 * Stand-in for gomobile's go.Seq, the runtime half of the Go core's binding (libgojni can't be had
 * here). It loads no native library; it keeps the Java objects that the core holds by refnum, as
 * the binding's proxies ask it to. The core's calls themselves are stood in for by
 * stubs/host/stubs/host/CoreShadow.java.
 */
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private static final Map<Integer, Object> refs = new HashMap<>();

    private Seq() {
    }

    /** Forces this class to load; the real one loads libgojni here. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        refs.put(refnum, proxy);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        refs.put(refnum, proxy);
    }

    /** A Java object that stands for a Go one. */
    public interface Proxy {
        int incRefnum();
    }
}
