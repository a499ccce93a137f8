package xyz.obberia.app

/** Disconnect triggered from the notification. */
fun disconnectFromNotification() { Backend.disconnectNow() }
