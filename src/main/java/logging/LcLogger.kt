/*
 * Sends log lines straight to android.util.Log: log at debug level, and logInfo and i both at info
 * level.
 */
package logging

import android.util.Log

/**
 * The SDK's log lines, written to Android's log under the caller's tag.
 */
object LcLogger {
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logInfo(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
