/*
 * Adapts emitProgress to the two-argument Function2 interface by casting both arguments to
 * Long.
 */
package xyz.obberia.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class InstallUpdateFunction implements Function2 {
    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object p1, Object p2) {
        InstallDownloadTaskKt.emitProgress((Long) p1, (Long) p2);
        return Unit.INSTANCE;
    }
}
