package xyz.obberia.app

/** Fetches and parses the update manifest. */
fun checkUpdatesManifest(c: Long) = Updater.parse(Updater.fetchManifest(c))
