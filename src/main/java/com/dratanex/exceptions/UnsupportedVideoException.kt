/*
 * Exception whose localized message reports an unsupported video type.
 */
package com.dratanex.exceptions

class UnsupportedVideoException : Exception() {
    override fun getLocalizedMessage(): String {
        return "Unsupported video type!"
    }
}
