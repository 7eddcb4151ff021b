// Stand-ins for the device's video decoding as far as the app meets it. Robolectric's MediaMetadataRetriever
// knows nothing of a file and its VideoView never prepares. Here the retriever reads a video's width, height
// and duration from the file's MP4 header (and gives a plain dark frame of that size, as no picture is
// decoded), and VideoView prepares once given a file and completes after the header's duration, showing
// nothing. Registered in robolectric.properties. Not part of the app.
package com.rennovel.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.VideoView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.nio.ByteBuffer

/** Width, height and duration of an MP4 file, from its moov/mvhd box and the first track header with a size. */
data class Mp4Header(val width: Int, val height: Int, val durationMs: Long) {
    companion object {
        fun read(bytes: ByteArray): Mp4Header? {
            val data = ByteBuffer.wrap(bytes)
            var width = 0
            var height = 0
            var durationMs = -1L
            fun walk(start: Int, end: Int) {
                var at = start
                while (at + 8 <= end) {
                    val large = data.getInt(at) == 1
                    val size = if (large) data.getLong(at + 8).toInt() else data.getInt(at).let { if (it == 0) end - at else it }
                    val body = at + if (large) 16 else 8
                    if (size < body - at || at + size > end) return
                    val version1 = bytes[body].toInt() == 1
                    when (String(bytes, at + 4, 4, Charsets.US_ASCII)) {
                        "moov", "trak" -> walk(body, at + size)
                        "mvhd" -> durationMs = if (version1) data.getLong(body + 24) * 1000 / data.getInt(body + 20)
                            else (data.getInt(body + 16).toLong() and 0xffffffffL) * 1000 / data.getInt(body + 12)
                        "tkhd" -> if (width == 0) {
                            val sizeAt = body + if (version1) 88 else 76
                            width = data.getInt(sizeAt) ushr 16
                            height = data.getInt(sizeAt + 4) ushr 16
                        }
                    }
                    at += size
                }
            }
            walk(0, bytes.size)
            return if (durationMs >= 0 && width > 0) Mp4Header(width, height, durationMs) else null
        }
    }
}

@Implements(MediaMetadataRetriever::class)
class Mp4MetadataRetriever : ShadowMediaMetadataRetriever() {
    private var header: Mp4Header? = null

    // As the device's retriever, a file it cannot read as a video fails here.
    private fun open(bytes: ByteArray?) {
        header = bytes?.let(Mp4Header::read) ?: throw RuntimeException("setDataSource failed: not an MP4 video")
    }

    @Implementation override fun setDataSource(path: String) = open(File(path).takeIf { it.isFile }?.readBytes())

    @Implementation override fun setDataSource(context: Context, uri: Uri) =
        open(context.contentResolver.openInputStream(uri)?.use { it.readBytes() })

    @Implementation override fun extractMetadata(keyCode: Int): String? = header?.let {
        when (keyCode) {
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> it.width.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> it.height.toString()
            MediaMetadataRetriever.METADATA_KEY_DURATION -> it.durationMs.toString()
            MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO -> "yes"
            else -> null
        }
    }

    @Implementation override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = header?.let {
        Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.DKGRAY) }
    }
}

// VideoView is a SurfaceView, so its stand-in builds on the SurfaceView one (LiveCamera.kt).
@Implements(VideoView::class)
class PlayingVideoView : PreviewSurface() {
    private val handler = Handler(Looper.getMainLooper())
    private val player by lazy { MediaPlayer() }
    private var path = ""
    private var preparedListener: MediaPlayer.OnPreparedListener? = null
    private var completionListener: MediaPlayer.OnCompletionListener? = null
    private val complete = Runnable { completionListener?.onCompletion(player) }

    @Implementation fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener?) {
        preparedListener = listener
    }

    @Implementation fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener?) {
        completionListener = listener
    }

    @Implementation fun setVideoPath(path: String) {
        this.path = path
        handler.post { preparedListener?.onPrepared(player) }
    }

    @Implementation fun start() {
        handler.removeCallbacks(complete)
        handler.postDelayed(complete, File(path).takeIf { it.isFile }?.readBytes()?.let(Mp4Header::read)?.durationMs ?: 0L)
    }

    @Implementation fun stopPlayback() = handler.removeCallbacks(complete)
}
