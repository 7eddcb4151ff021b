// Stand-ins for the phone's camera and H.264 encoder, which are devices. Robolectric's camera gives preview
// frames only when a test feeds them, its SurfaceView never reports a surface, and its MediaCodec copies
// input to output in 512-byte buffers. Here a SurfaceView reports its surface once attached; the camera,
// while previewing, delivers a 640x480 NV21 frame ten times a second to its preview callback on the thread
// that opened it; and the "video/avc" encoder takes a whole frame and gives one key frame in Annex-B form
// (parameter sets, then a slice holding the frame's number and mean brightness): real framing, no picture.
// Registered in robolectric.properties. Not part of the app.
package com.rennovel.stubs

import android.hardware.Camera
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
open class PreviewSurface : ShadowSurfaceView() {
    @Implementation override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(fakeSurfaceHolder) }
    }
}

@Implements(Camera::class)
class PreviewCamera : ShadowCamera() {
    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private var count = 0
    private val nextFrame: Runnable = Runnable {
        if (!isPreviewing) return@Runnable
        // Brightness changes with each frame; chroma stays neutral.
        invokePreviewCallback(ByteArray(WIDTH * HEIGHT * 3 / 2) { if (it < WIDTH * HEIGHT) (16 + count % 200).toByte() else 128.toByte() })
        count++
        handler.postDelayed(nextFrame, 100)
    }

    @Implementation override fun startPreview() {
        super.startPreview()
        handler.removeCallbacks(nextFrame)
        handler.post(nextFrame)
    }

    @Implementation override fun stopPreview() {
        handler.removeCallbacks(nextFrame)
        super.stopPreview()
    }

    @Implementation override fun release() {
        handler.removeCallbacks(nextFrame)
        super.release()
    }

    companion object {
        const val WIDTH = 640
        const val HEIGHT = 480
    }
}

@Implements(MediaCodec::class)
class H264Encoder : ShadowMediaCodec() {
    @Implementation override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        if (encoder && name == MediaFormat.MIMETYPE_VIDEO_AVC) {
            var frames = 0
            addEncoder(name, CodecConfig(1920 * 1080 * 3 / 2, 256) { input, output ->
                val luma = minOf(input.remaining(), PreviewCamera.WIDTH * PreviewCamera.HEIGHT)
                var sum = 0L
                for (i in 0 until luma) sum += input.get(input.position() + i).toInt() and 0xff
                output.put(PARAMETER_SETS)
                output.put(byteArrayOf(0, 0, 0, 1, 0x65, 0x88.toByte(), (++frames and 0x7f or 1).toByte(), ((sum / maxOf(luma, 1)) or 1).toByte()))
            })
        }
        super.__constructor__(name, nameIsType, encoder)
    }

    companion object {
        /** Fixed stand-in parameter sets (an SPS and a PPS), each behind its start code; no decoder here reads them. */
        private val PARAMETER_SETS = byteArrayOf(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, 0x95.toByte(), 0xa0.toByte(), 0x50, 0x1e, 0xc8.toByte(),
            0, 0, 0, 1, 0x68, 0xce.toByte(), 0x3c, 0x80.toByte())
    }
}
