/*
 * Holds stream URLs, display names and social links for two radio stations.
 */
package com.renlerix.virginradio.model

class Lebanon (
    var lebanonUrl: String?,
    var lebanonStarsUrl: String?,
    var lebanonName: String?,
    var lebanonSocial: Social?,
    var lebanonStarsName: String?,
    var lebanonStarsSocial: Social?
)
