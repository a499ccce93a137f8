/*
 * Delegates to Backend.refreshHome, letting any exception propagate to the caller.
 */
package xyz.obberia.app

private suspend fun initRefreshHome() {
    Backend.refreshHome()
}
