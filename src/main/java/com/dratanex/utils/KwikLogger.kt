/*
 * Logs a message at debug level under a fixed tag; null logs as "null".
 */
package com.dratanex.utils

import android.util.Log

class KwikLogger
{
    companion object
    {
        fun showLog(message: String?)
        {
            Log.d("DrataNex", "$message")
        }
    }
}
