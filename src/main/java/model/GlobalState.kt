package model

/**
 * The in-app state shared by all campaigns: when one was last shown, the delay the account asks
 * between two, and the device's time, all in milliseconds.
 */
class GlobalState(private val globalDelay: Long, private val lastShowTime: Long, private val currentDeviceTime: Long) {
    fun globalDelay(): Long = globalDelay

    fun lastShowTime(): Long = lastShowTime

    fun currentDeviceTime(): Long = currentDeviceTime
}
