/*
 * Finds the renderer index that handles a given track type in the current stream. It returns null
 * if no tracks are mapped yet or no renderer qualifies.
 */
package com.dratanex.utils

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector

/**
 * Gets the index of the specified renderer type of the current stream.
 */
internal fun DefaultTrackSelector.getRendererIndex(videoPlayer: ExoPlayer?, type: Int): Int? {
    currentMappedTrackInfo?.let { mappedTrackInfo ->
        var rendererType: Int?
        for (i in 0 until mappedTrackInfo.rendererCount) {
            rendererType = videoPlayer?.getRendererType(i)
            // A matching renderer with no track groups is skipped; for example, asking for the
            // video type on an audio-only stream returns null.
            if (mappedTrackInfo.getTrackGroups(i).length != 0 && rendererType != null && rendererType == type) {
                return i
            }
        }
    }
    return null
}
