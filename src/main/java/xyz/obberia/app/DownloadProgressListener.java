/*
 * Passes download byte counts from Updater.download to InstallDownloadTaskKt.emitProgress,
 * casting both to Long.
 */
package xyz.obberia.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DownloadProgressListener implements Function2 {

    @Override
    public final Object invoke(Object done, Object total) {
        InstallDownloadTaskKt.emitProgress((Long) done, (Long) total);
        return Unit.INSTANCE;
    }

}
