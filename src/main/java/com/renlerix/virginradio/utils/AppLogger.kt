/*
 * Writes debug messages under a fixed tag; null text is logged as "null".
 */
package com.renlerix.virginradio.utils

import android.util.Log

class AppLogger {

    companion object {
        fun showLog(text: String?) {
            Log.d("AppDebug", text.toString())
        }
    }

}
