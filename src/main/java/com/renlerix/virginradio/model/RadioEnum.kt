/*
 * Lists two radio station identifiers.
 */
package com.renlerix.virginradio.model

enum class RadioEnum{
    LEBANON,
    LEBANON_STARS
}
