/*
 * Passes download byte counts from Updater.download to Backend$installUpdate$f$1.emitProgress,
 * casting both to Long.
 */
package xyz.obberia.app;

import unnamed.ProgressCallback;

public final class DownloadProgressListener implements ProgressCallback {

    @Override
    public final Object invoke(Object done, Object total) {
        return Backend$installUpdate$f$1.emitProgress((Long) done, (Long) total);
    }

}
