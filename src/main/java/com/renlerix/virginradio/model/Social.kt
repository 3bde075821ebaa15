/*
 * Holds optional social-media and web links for a station.
 */
package com.renlerix.virginradio.model

class Social (var facebook: String?,
              var twitter: String?,
              var instagram: String?,
              var youtube: String?,
              var web: String?)
