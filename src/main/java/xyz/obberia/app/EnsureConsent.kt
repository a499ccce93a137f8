package xyz.obberia.app

/**
 * Runs the consent prompt [ask] and returns its result.
 */
suspend fun <T> ensureConsent(ask: suspend () -> T): T = ask()
