package xyz.obberia.app

import xyz.obberia.vxcore.Logger

/**
 * Forwards the core's log lines, trimmed, to [VxLog] under the "core" tag.
 */
class CoreLogger : Logger {
    override fun log(msg: String) {
        // Trimming strips surrounding whitespace and newlines; an all-blank line is stored empty.
        VxLog.add("core", msg.trim())
    }
}
