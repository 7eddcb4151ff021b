package com.rennovel.masjidtv

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Live mode: the phone's camera stream (H.264 Annex-B over TCP from streamUrl) decoded onto a
 * TextureView, with the phone's message over it when asked. onStreamEnded runs on the main thread
 * when the stream closes or cannot be reached.
 */
@Composable
fun TvLivePlayer(streamUrl: String, message: String, showMessage: Boolean, onStreamEnded: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val streamEnded by rememberUpdatedState(onStreamEnded)
    Box(modifier.fillMaxSize().background(Color.Black)) {
        // A new URL gets a new view and worker; the disposer clears the old view's listener.
        key(streamUrl) {
            val textureReady = remember { AtomicBoolean(false) }
            val textureLock = remember { java.lang.Object() }
            val textureView = remember {
                TextureView(context).apply { surfaceTextureListener = LiveH264TextureListener(textureReady, textureLock) }
            }
            AndroidView({ textureView }, Modifier.fillMaxSize())
            DisposableEffect(Unit) {
                val running = AtomicBoolean(true)
                val worker = Thread({
                    LiveH264Decoder(streamUrl, textureView, textureReady, textureLock, running).run()
                    if (running.get()) textureView.post { streamEnded() }
                }, "LiveH264Decoder")
                worker.start()
                LiveH264StreamDisposer(running, worker, textureView, textureLock)
            }
        }
        if (showMessage && message.isNotBlank()) {
            BasicText(
                message,
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xB3000000)).padding(16.dp),
                style = TextStyle(color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            )
        }
    }
}

/**
 * The decoder worker: waits for the texture, connects to the phone and feeds each NAL unit of the
 * stream to an H.264 decoder that renders onto the texture, until the stream ends or it is stopped.
 */
internal class LiveH264Decoder(
    private val streamUrl: String,
    private val textureView: TextureView,
    private val textureReady: AtomicBoolean,
    private val textureLock: java.lang.Object,
    private val running: AtomicBoolean,
) {
    fun run() {
        try {
            synchronized(textureLock) {
                while (running.get() && !textureReady.get()) textureLock.wait(500)
            }
            if (!running.get()) return
            val uri = URI(streamUrl)
            Socket().use { socket ->
                socket.connect(InetSocketAddress(uri.host, uri.port), CONNECT_TIMEOUT_MS)
                // Reads wake up each second, so a stopped player does not wait for the phone.
                socket.soTimeout = 1_000
                val surface = Surface(textureView.surfaceTexture)
                val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                try {
                    codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), surface, null, 0)
                    codec.start()
                    decode(AnnexBReader(socket.getInputStream().buffered()), codec)
                } finally {
                    codec.release()
                    surface.release()
                }
            }
        } catch (error: Exception) {
            if (running.get()) Log.w(TAG, "Stream live terputus: $streamUrl", error)
        }
    }

    private fun decode(reader: AnnexBReader, codec: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        var units = 0
        while (running.get()) {
            val unit = try {
                reader.next()
            } catch (_: SocketTimeoutException) {
                continue
            } ?: break
            val input = codec.dequeueInputBuffer(INPUT_TIMEOUT_US)
            if (input >= 0) {
                val buffer = codec.getInputBuffer(input) ?: continue
                buffer.clear()
                // A unit larger than the decoder's buffer is dropped rather than cut.
                if (unit.size <= buffer.capacity()) buffer.put(unit)
                codec.queueInputBuffer(input, 0, buffer.position(), System.nanoTime() / 1000, 0)
            }
            while (true) {
                val output = codec.dequeueOutputBuffer(info, 0)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                if (output < 0) break
                codec.releaseOutputBuffer(output, true)
            }
            if (++units == 1) Log.i(TAG, "Stream live diterima dari $streamUrl")
        }
        Log.i(TAG, "Stream live selesai setelah $units unit NAL")
    }

    companion object {
        private const val TAG = "MasjidTvH264"
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val INPUT_TIMEOUT_US = 100_000L
    }
}

/**
 * Splits an Annex-B byte stream into its NAL units, each returned with a 4-byte start code. A read
 * that times out leaves the unit read so far in place, so the next call goes on with it.
 */
internal class AnnexBReader(private val input: InputStream) {
    private val unit = ByteArrayOutputStream()
    private var zeros = 0
    private var insideUnit = false

    /** The next NAL unit, or null once the stream has ended. */
    fun next(): ByteArray? {
        while (true) {
            val value = input.read()
            if (value < 0) return if (insideUnit && unit.size() > 0) take().also { insideUnit = false } else null
            when {
                value == 0 -> zeros++
                value == 1 && zeros >= 2 -> {
                    // A start code ends the unit read so far and begins the next one.
                    zeros = 0
                    if (insideUnit && unit.size() > 0) return take()
                    unit.reset()
                    insideUnit = true
                }
                else -> {
                    repeat(zeros) { unit.write(0) }
                    zeros = 0
                    unit.write(value)
                }
            }
        }
    }

    private fun take(): ByteArray = (START_CODE + unit.toByteArray()).also { unit.reset() }

    companion object {
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
