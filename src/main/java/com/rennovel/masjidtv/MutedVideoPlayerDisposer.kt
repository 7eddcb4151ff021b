/*
 * Stops a VideoView kept in Compose state when the effect ends.
 */
package com.rennovel.masjidtv

import android.widget.VideoView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MutedVideoPlayerDisposer(
    private val videoViewRef: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            videoViewRef.value?.stopPlayback()
        } catch (_: Exception) {
        }
        // Runs after the try, so the reference is cleared even if stopPlayback threw.
        videoViewRef.value = null
    }
}
