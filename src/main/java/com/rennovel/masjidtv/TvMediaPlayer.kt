package com.rennovel.masjidtv

import android.graphics.BitmapFactory
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * The media area's content: the phone's camera stream while live mode is on, else the playlist. A
 * stream that ended gives the area back to the playlist until the phone starts another.
 */
@Composable
fun TvMediaAreaContent(display: TvDisplayData) {
    var endedStreamUrl by remember { mutableStateOf("") }
    if (display.liveModeActive && display.liveStreamUrl != endedStreamUrl) {
        TvLivePlayer(display.liveStreamUrl, display.liveMessage, display.liveMessageVisible, { endedStreamUrl = display.liveStreamUrl })
    } else {
        TvMediaPlayer(display.playlist)
    }
}

/**
 * Plays the playlist in its order, over and over: an image for its duration, a video muted to its
 * end. The playlist may change while it plays; the next step takes the new list.
 */
@Composable
fun TvMediaPlayer(items: List<LocalPlaylistItem>, modifier: Modifier = Modifier) {
    // Counts every step, so one item alone still starts again after its end.
    var step by remember { mutableIntStateOf(0) }
    if (items.isEmpty()) return
    val item = items[step % items.size]
    val next: () -> Unit = { step++ }
    key(step, item.id) {
        if (item.mediaType.equals("VIDEO", ignoreCase = true)) {
            MutedVideo(item, next, modifier)
        } else {
            val bitmap = remember(item.localPath) { BitmapFactory.decodeFile(item.localPath)?.asImageBitmap() }
            if (bitmap != null) {
                Image(bitmap, null, modifier.fillMaxSize().testTag("media:${item.id}"), contentScale = ContentScale.Fit)
            }
            LaunchedEffect(Unit) {
                delay(item.durationSeconds.coerceAtLeast(1) * 1000L)
                next()
            }
        }
    }
}

@Composable
private fun MutedVideo(item: LocalPlaylistItem, onEnd: () -> Unit, modifier: Modifier) {
    val videoViewRef = remember { mutableStateOf<VideoView?>(null) }
    AndroidView(
        factory = { context ->
            VideoView(context).apply {
                videoViewRef.value = this
                setOnPreparedListener { player ->
                    player.setVolume(0f, 0f)
                    start()
                }
                setOnCompletionListener { onEnd() }
                // A file the player cannot play is skipped.
                setOnErrorListener { _, _, _ ->
                    onEnd()
                    true
                }
                setVideoPath(item.localPath)
            }
        },
        modifier = modifier.fillMaxSize().testTag("media:${item.id}")
    )
    DisposableEffect(Unit) { MutedVideoPlayerDisposer(videoViewRef) }
}
