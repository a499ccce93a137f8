package xyz.obberia.app

/** Fetches and parses the update manifest. */
fun checkUpdatesManifest(c: Long) = Updater.INSTANCE.parse(Updater.INSTANCE.fetchManifest(c))
