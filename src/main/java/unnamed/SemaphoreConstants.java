/*
 * Holds shared semaphore constants, all set once in the static initializer: two integers read
 * through CommonUtils.systemProp under kotlinx.coroutines.semaphore property names, and four
 * distinct Marker sentinels named PERMIT, TAKEN, BROKEN and CANCELLED.
 */
package unnamed;

public abstract class SemaphoreConstants {
    public static final int maxSpinCycles;
    public static final Marker permit;
    public static final Marker taken;
    public static final Marker broken;
    public static final Marker cancelled;
    public static final int segmentSize;

    static {
        maxSpinCycles = CommonUtils.systemProp(100, "kotlinx.coroutines.semaphore.maxSpinCycles", 12);
        permit = new Marker("PERMIT", (byte) 3);
        taken = new Marker("TAKEN", (byte) 3);
        broken = new Marker("BROKEN", (byte) 3);
        cancelled = new Marker("CANCELLED", (byte) 3);
        segmentSize = CommonUtils.systemProp(16, "kotlinx.coroutines.semaphore.segmentSize", 12);
    }
}
