/*
 * Thin logging front for the library: every file logs through these two calls, which write to
 * android.util.Log under the caller's tag.
 */
package com.torretor.report.utils

import android.util.Log

object LogEx {
    fun logDebug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
