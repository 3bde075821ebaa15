/*
 * Logs a message at error level under a fixed tag; null logs as "null".
 */
package com.dratanex.utils

import android.util.Log

internal class KwikErrorLogger {
    companion object {
        fun showErrorLog(message: String?) {
            Log.e("DrataNex", "$message")
        }
    }
}
