/*
 * Passes the given file to Updater.install with the app context.
 */
package xyz.obberia.app

import java.io.File

internal suspend fun installUpdateTask(file: File) {
    Updater.INSTANCE.install(Backend.app, file)
}
