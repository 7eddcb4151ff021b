/*
 * Streams the phone camera as an H.264 Annex-B byte stream to the paired TV over a plain TCP
 * socket. The preview surface opens the camera, and its preview callback hands each frame to a
 * single-thread executor. That executor encodes the frame with MediaCodec and writes the output to
 * every socket the accept thread has collected. startLive runs these steps in order: check the
 * camera, get the stream URL, start the encoder, wait for the first encoded frame, then send the
 * TV's start request; any failure tears the stream down. The busy and live flags decide which
 * buttons are enabled, and stopStream and releaseCamera free the port, sockets, encoder and
 * camera.
 */
package com.rennovel.masjidremote

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutLiveBinding

import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Streams the phone camera to the paired TV. The phone serves the stream on the LAN and tells the
 * TV its URL through the local API.
 */
class Code_live : AppCompatActivity() {
    /**
     * Inflated only after the logged-in check in onCreate.
     */
    private lateinit var binding: LayoutLiveBinding
    private lateinit var session: SessionManager
    /**
     * Built with the session's mosque id; startStreamServer also asks it for the phone's address.
     */
    internal lateinit var tvClient: TvLocalControlClient
    /**
     * The listening socket whose URL the TV is given; null when nothing is being served.
     */
    private var streamServer: ServerSocket? = null
    /**
     * Set by startStreamServer and cleared by stopStream.
     */
    private var streamUrl: String? = null
    // Counted down when the first encoded frame is ready, so the TV is not told to start on an
    // empty stream.
    private var firstFrame = CountDownLatch(1)
    /**
     * Non-null while the preview runs; openCamera does nothing while it is set.
     */
    private var camera: Camera? = null
    /**
     * Tracked so that openCamera, which is called from several places, waits until the preview
     * surface exists.
     */
    private var surfaceReady = false
    /**
     * Written on the IO and main threads and read on the executor thread in encodeFrame. Volatile
     * makes a stop visible there by the next frame.
     */
    @Volatile
    private var encoder: MediaCodec? = null
    // Encoding and sending run here, one frame after another, off the main thread.
    private val streamExecutor = Executors.newSingleThreadExecutor()
    /**
     * The accept thread adds sockets, sendFrame removes failed ones and stopStream clears the
     * list. A copy-on-write list lets sendFrame iterate while the others change it.
     */
    private val clients = CopyOnWriteArrayList<Socket>()
    /**
     * True only after the TV accepts the start request; Stop and message updates need it.
     */
    private var live = false
    /**
     * True while a start, stop or message request runs; each of those returns at once when it is
     * set.
     */
    private var busy = false

    /**
     * The camera follows the preview surface: it opens when the surface appears and is released
     * when the surface goes.
     */
    private val previewHolderCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceReady = true
            openCamera()
        }

        // Size changes are ignored; the preview size is read from the camera parameters when
        // needed.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surfaceReady = false
            releaseCamera()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // Returns before binding is inflated when the user is logged out.
        if (!session.isLoggedIn) return finish()
        binding = LayoutLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        tvClient = TvLocalControlClient(this, session.mosqueId)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        binding.actionBack.setOnClickListener { finish() }
        // Registering the callback is what first opens the camera, once the surface is created.
        binding.cameraPreview.holder.addCallback(previewHolderCallback)
        binding.btnStartLive.setOnClickListener { startLive() }
        binding.btnStopLive.setOnClickListener { stopLive() }
        binding.btnUpdateMessage.setOnClickListener { updateMessage() }
        // These only update the overlay on the phone. The TV gets the text only through startLive
        // or updateMessage.
        binding.checkTampilkan.setOnCheckedChangeListener { _, _ -> renderOverlay() }
        binding.etMessage.doAfterTextChanged { renderOverlay() }
        binding.tvStatus.text = "Menyiapkan kamera..."
        renderOverlay()
        // At start neither busy nor live is set, so only the start button is enabled.
        renderState()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // An empty result, as when the request is interrupted, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // openCamera checks again that the surface exists.
            openCamera()
        } else {
            binding.tvStatus.text = "Izin kamera ditolak"
        }
    }

    // The preview starts once its surface exists and the camera may be used.
    private fun openCamera() {
        // Returns when a camera is already open or the surface is not ready. This way the surface
        // callback, the permission result and startLive open it at most once.
        if (camera != null || !surfaceReady) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult, which calls openCamera again.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            return
        }
        try {
            // Camera.open returns null when the device has no back-facing camera; that case is
            // turned into an exception here.
            camera = (Camera.open() ?: throw IOException("Kamera tidak tersedia")).apply {
                setPreviewDisplay(binding.cameraPreview.holder)
                // Every preview frame goes to onCameraFrame, which drops it until an encoder
                // exists.
                setPreviewCallback { frame, _ -> onCameraFrame(frame) }
                startPreview()
            }
            binding.tvStatus.text = "Kamera siap"
        } catch (exception: Exception) {
            // A camera opened before the failure is released, so the next attempt can open it
            // again.
            camera?.release()
            camera = null
            binding.tvStatus.text = "Kamera tidak dapat dibuka: ${exception.message}"
        }
    }

    private fun onCameraFrame(frame: ByteArray) {
        if (encoder == null) return
        // The preview size is read for each frame and passed along with it, so the encoder gets
        // that frame's dimensions.
        val size = camera?.parameters?.previewSize ?: return
        // Frames queue on the single executor thread, so they are encoded in arrival order.
        streamExecutor.execute { encodeFrame(frame, size.width, size.height) }
    }

    private fun startLive() {
        if (busy || live) return
        busy = true
        renderState()
        binding.tvStatus.text = "Menyiapkan siaran..."
        // The message and checkbox are read now, on the main thread, and sent once the stream is
        // ready.
        val message = binding.etMessage.text.toString()
        val showMessage = binding.checkTampilkan.isChecked
        // Reopens the camera if an earlier stop released it while the surface stayed.
        openCamera()
        lifecycleScope.launch {
            try {
                // Fails early when the camera is still closed, for example while the permission
                // dialog is showing.
                val size = camera?.parameters?.previewSize ?: throw IOException("Kamera belum siap")
                val url = fetchStreamUrl()
                withContext(Dispatchers.IO) { startEncoder(size.width, size.height) }
                binding.tvStatus.text = "Menunggu frame kamera..."
                // A false result from awaitFirstFrame ends the start with an error before the TV
                // is contacted.
                if (!withContext(Dispatchers.IO) { awaitFirstFrame() }) {
                    throw IOException("Frame kamera belum tersedia")
                }
                binding.tvStatus.text = "Menghubungi TV..."
                val result = withContext(Dispatchers.IO) { requestStartLive(url, message, showMessage) }
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "TV menolak Live"))
                }
                // Set only after the TV confirms; if any step above throws, live stays false.
                live = true
                binding.tvStatus.text = "Live di TV: $url"
            } catch (exception: Exception) {
                // A failed start frees the server and the encoder but keeps the camera preview
                // running.
                stopStream()
                binding.tvStatus.text = "Gagal memulai Live: ${exception.message}"
            } finally {
                busy = false
                renderState()
            }
        }
    }

    /**
     * Only a live stream can be stopped, and not while another request runs.
     */
    private fun stopLive() {
        if (busy || !live) return
        busy = true
        renderState()
        binding.tvStatus.text = "Menghentikan Live..."
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { requestStopLive() }
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "TV menolak menghentikan Live"))
                }
                binding.tvStatus.text = "Live dihentikan"
            } catch (exception: Exception) {
                binding.tvStatus.text = "Gagal menghentikan Live di TV: ${exception.message}"
            } finally {
                // The camera and the port are freed even when the TV could not be told.
                stopStream()
                // Releasing the camera stops the preview; the next start reopens it through
                // openCamera.
                releaseCamera()
                // Cleared even when the TV refused, so the phone side returns to the stopped
                // state.
                live = false
                busy = false
                renderState()
            }
        }
    }

    /**
     * Sends the current message and checkbox state to the TV; allowed only while live and idle.
     */
    private fun updateMessage() {
        if (busy || !live) return
        busy = true
        renderState()
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    updateLiveMessageCall(binding.etMessage.text.toString(), binding.checkTampilkan.isChecked)
                }
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "TV menolak pesan"))
                }
                binding.tvStatus.text = "Pesan diperbarui di TV"
            } catch (exception: Exception) {
                binding.tvStatus.text = "Gagal memperbarui pesan: ${exception.message}"
            } finally {
                busy = false
                renderState()
            }
        }
    }

    /**
     * The text is trimmed. The overlay appears only when the checkbox is ticked and the text is
     * not blank.
     */
    private fun renderOverlay() {
        val message = binding.etMessage.text.toString().trim()
        binding.tvMessageOverlay.text = message
        binding.tvMessageOverlay.visibility =
            if (binding.checkTampilkan.isChecked && message.isNotBlank()) View.VISIBLE else View.GONE
    }

    /**
     * For example, busy disables all three buttons, while live and idle enables Stop and Update
     * but not Start.
     */
    private fun renderState() {
        binding.btnStartLive.isEnabled = !busy && !live
        binding.btnStopLive.isEnabled = !busy && live
        binding.btnUpdateMessage.isEnabled = !busy && live
    }

    /**
     * Called on the IO dispatcher from startLive with the current preview size.
     */
    private fun startEncoder(width: Int, height: Int) {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            // Semi-planar YUV 4:2:0 is the NV12 layout that encodeFrame builds from the camera's
            // NV21 frames.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            // 2 Mbit/s at 15 frames per second, with a key frame every second.
            setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
            setInteger(MediaFormat.KEY_FRAME_RATE, 15)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            // A TV that connects later gets the parameter sets with the next key frame.
            setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
        }
        // The encoder is stored in the volatile field only after it has started, so onCameraFrame
        // never queues frames for an unstarted codec.
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    // Runs on streamExecutor: one camera frame in, whatever the encoder has ready out to the TV.
    private fun encodeFrame(nv21: ByteArray, width: Int, height: Int) {
        // A frame queued before stopStream finds the field null and is dropped.
        val codec = encoder ?: return
        try {
            // Waits up to 10 ms for an input buffer. When none is free, this frame is dropped, but
            // finished output is still drained below.
            val input = codec.dequeueInputBuffer(10_000)
            if (input >= 0) {
                val buffer = codec.getInputBuffer(input) ?: return
                buffer.clear()
                // The first width * height bytes are the luma plane and are copied unchanged. For
                // 640x480 that is 307200 bytes, followed by 153600 chroma bytes.
                buffer.put(nv21, 0, width * height)
                // The camera gives NV21 (V before U); the encoder takes NV12 (U before V).
                for (index in width * height until nv21.size - 1 step 2) {
                    // Each V,U pair from the camera is written as U,V. The loop stops one byte
                    // before the end, so index + 1 stays in range.
                    buffer.put(nv21[index + 1])
                    buffer.put(nv21[index])
                }
                // The presentation time is the current time in microseconds.
                codec.queueInputBuffer(input, 0, buffer.position(), System.nanoTime() / 1000, 0)
            }
            val info = MediaCodec.BufferInfo()
            while (true) {
                // A zero timeout collects only what is already encoded, so the drain never waits.
                val output = codec.dequeueOutputBuffer(info, 0)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                // Any other negative code, such as try-again-later, ends this round of draining.
                if (output < 0) break
                // The bytes are copied out and the buffer is released before the network write, so
                // a slow TV does not hold the encoder's buffer.
                val bytes = ByteArray(info.size)
                codec.getOutputBuffer(output)?.apply { position(info.offset) }?.get(bytes)
                codec.releaseOutputBuffer(output, false)
                sendFrame(bytes)
                // Codec-config buffers carry only the parameter sets, so they are sent but do not
                // count as the first frame.
                if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) firstFrame.countDown()
            }
        } catch (exception: Exception) {
            // The encoder may be released by a stop while this frame is in it.
            Log.w(TAG, "Frame kamera tidak terkirim", exception)
        }
    }

    /** Writes one encoded frame to every connected TV as Annex-B: it starts with a start code. */
    internal fun sendFrame(frame: ByteArray) {
        // A frame that already begins with 00 00 01 or 00 00 00 01 is sent unchanged; any other
        // frame gets 00 00 00 01 in front.
        val framed = if (frame.size >= 4 && frame[0] == 0.toByte() && frame[1] == 0.toByte() &&
            (frame[2] == 1.toByte() || frame[2] == 0.toByte() && frame[3] == 1.toByte())
        ) frame else START_CODE + frame
        // Writes block this thread, so one slow TV delays the frame for the others.
        for (client in clients) {
            try {
                client.getOutputStream().write(framed)
            } catch (_: IOException) {
                // A TV whose write fails is dropped and closed, and the loop goes on with the
                // rest.
                clients.remove(client)
                client.close()
            }
        }
    }

    // Each TV that connects gets the frames from then on.
    private fun acceptClients(server: ServerSocket) {
        // Runs on its own thread because accept blocks. Closing the server makes accept throw,
        // which ends the loop.
        while (!server.isClosed) {
            try {
                // TCP_NODELAY sends each write right away instead of batching small writes.
                clients += server.accept().apply { tcpNoDelay = true }
            } catch (_: IOException) {
                return
            }
        }
    }

    /**
     * Works when nothing was started, because each null field is skipped.
     */
    private fun stopStream() {
        // Closing the server ends the accept thread.
        streamServer?.close()
        streamServer = null
        streamUrl = null
        clients.forEach { it.close() }
        clients.clear()
        val codec = encoder
        // The field is cleared first so new frames are dropped. Stop and release are then queued
        // behind any frame already on the executor instead of running during it.
        encoder = null
        // Errors from stopping or releasing the codec are swallowed.
        streamExecutor.execute { runCatching { codec?.stop(); codec?.release() } }
    }

    private fun releaseCamera() {
        camera?.apply {
            // The callback is removed before stopping, so no further frame reaches onCameraFrame.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /**
     * Opens a fresh server socket on a free port and returns its tcp:// URL on the phone's LAN
     * address; any earlier server is closed first.
     */
    internal suspend fun startStreamServer(): String = withContext(Dispatchers.IO) {
        streamServer?.close()
        // A new latch for each server, so a frame from an earlier stream cannot satisfy the next
        // wait.
        firstFrame = CountDownLatch(1)
        // The TV client's address is tried first, then the interface scan in lanIpv4Address.
        val host = tvClient.getLocalIpv4Address() ?: lanIpv4Address()
            ?: throw IOException("Alamat jaringan lokal ponsel tidak ditemukan")
        // Port 0 lets the system choose a free port, and that port goes into the URL.
        val server = ServerSocket(0)
        streamServer = server
        Thread({ acceptClients(server) }, "LiveStreamAccept").start()
        "tcp://$host:${server.localPort}".also { streamUrl = it }
    }

    /**
     * Blocks the calling thread until the first frame arrives or the timeout passes, and returns
     * false on timeout; it belongs off the main thread.
     */
    internal fun waitForFirstFrame(timeoutMs: Long): Boolean =
        firstFrame.await(timeoutMs, TimeUnit.MILLISECONDS)

    internal fun currentStreamUrl(): String? = streamUrl

    // Without Wi-Fi info, takes the first IPv4 address of an up interface, Wi-Fi before Ethernet.
    private fun lanIpv4Address(): String? = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .sortedWith(RemoteLanInterfaceComparator())
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address }
        ?.hostAddress

    /**
     * stopStream queues the codec release on the executor before shutdown. Shutdown still runs
     * tasks already queued, so the release happens.
     */
    override fun onDestroy() {
        stopStream()
        releaseCamera()
        streamExecutor.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "Code_live"
        /**
         * Matched in onRequestPermissionsResult to recognise the camera request.
         */
        private const val REQUEST_CAMERA = 41
        /**
         * The four-byte Annex-B start code that sendFrame prepends.
         */
        private val START_CODE = byteArrayOf(0, 0, 0, 1)
    }
}
