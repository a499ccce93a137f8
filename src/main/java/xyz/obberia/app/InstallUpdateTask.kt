package xyz.obberia.app

import java.io.File

private suspend fun installUpdateTask(file: File) {
    // Install failures are not caught here and propagate to the caller.
    Updater.install(Backend.app, file)
}
