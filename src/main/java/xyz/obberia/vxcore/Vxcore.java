/*
 * Declares static native entry points into a library bound through go.Seq. The static block calls
 * Seq.touch and then _init before any native method can run. Most calls take a long id, the type
 * that start returns. proxyLogger forwards log to native code and is tracked by its refnum.
 */
package xyz.obberia.vxcore;

import go.Seq;

public abstract class Vxcore {
  static {
    Seq.touch();
    _init();
  }

  private Vxcore() {} // uninstantiable

  /**
   * Calling touch only forces the static initializer to run.
   */
  public static void touch() {}

  private static native void _init();

  public static native void attachTun(long id, String config, long tun);

  public static native void close(long id);

  public static native String fetch(long id, String rel, String method, String body, long timeoutMs);

  public static native long probe(long id, String host, String port, long timeoutMs);

  public static native boolean running(long id);

  public static native void setAssetDir(String dir);

  public static native void setLogger(Logger l);

  public static native long start(String params);

  public static native String traffic(long id);

  public static native String version();

  public static native long warmLatency(long id, String host, String port, long timeoutMs);

  private static final class proxyLogger implements Seq.Proxy, Logger {
    private final int refnum;

    @Override public final int incRefnum() {
      Seq.incGoRef(refnum, this);
      return refnum;
    }

    /**
     * Registers this proxy with Seq under refnum so Seq can track the reference; incRefnum adds
     * another reference to the same refnum.
     */
    public proxyLogger(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    @Override public native void log(String msg);
  }
}
