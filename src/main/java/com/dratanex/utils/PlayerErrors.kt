/*
 * Holds a fixed error message for unsupported ad playback.
 */
package com.dratanex.utils

class PlayerErrors {
    companion object{
        const val ADS_UNSUPPORTED_ERROR = "The player supports ads only for VOD, LIVE or 360-degree videos!"
    }
}
