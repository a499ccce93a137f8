/*
 * Holds the hwid, OS version and device name together.
 */
package xyz.obberia.app

data class DeviceInfo(
    val hwid: String,
    val osVersion: String,
    val name: String,
)
