/*
 * Writes SDK messages to android.util.Log. An instance logs under its own tag and the companion
 * logs under the shared Engagement tag; both pass through one private writer that turns the SDK's
 * levels into Log priorities. The message is a lambda that write calls once per log, so its text
 * is built only at that point.
 */
package com.moengage.core.internal.logger

import android.util.Log

/**
 * The SDK's logger. Levels: 1 error, 2 warn, 3 info, 4 debug, 5 verbose (the default).
 */
class Logger(private val tag: String) {

    fun log(logLevel: Int = LOG_LEVEL_VERBOSE, throwable: Throwable? = null, message: () -> String) =
        write(tag, logLevel, throwable, message)

    companion object {
        const val LOG_LEVEL_ERROR = 1
        const val LOG_LEVEL_WARN = 2
        const val LOG_LEVEL_INFO = 3
        const val LOG_LEVEL_DEBUG = 4
        const val LOG_LEVEL_VERBOSE = 5

        private const val TAG = "Engagement"

        fun log(logLevel: Int = LOG_LEVEL_VERBOSE, throwable: Throwable? = null, message: () -> String) =
            write(TAG, logLevel, throwable, message)

        private fun write(tag: String, logLevel: Int, throwable: Throwable?, message: () -> String) {
            // Any level outside 1 to 4, for example 0 or 9, is written as VERBOSE.
            val priority = when (logLevel) {
                LOG_LEVEL_ERROR -> Log.ERROR
                LOG_LEVEL_WARN -> Log.WARN
                LOG_LEVEL_INFO -> Log.INFO
                LOG_LEVEL_DEBUG -> Log.DEBUG
                else -> Log.VERBOSE
            }
            // With a throwable, its stack trace is added after a newline to the same log entry.
            val text = if (throwable == null) message() else message() + "\n" + Log.getStackTraceString(throwable)
            Log.println(priority, tag, text)
        }
    }
}
