/*
 * Downloads a release through Updater, relaying each progress callback as an update_progress event
 * with got and total.
 */
package xyz.obberia.app

import org.json.JSONObject

internal suspend fun downloadUpdate(release: Updater.Release) =
    Updater.INSTANCE.download(Backend.app, release) { got, total -> emitProgress(got, total) }

internal fun emitProgress(got: Long, total: Long) {
    Backend.emit("update_progress", JSONObject().put("got", got).put("total", total).toString())
}
