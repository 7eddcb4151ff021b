package com.rennovel.probe

import android.app.Activity
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Temporary probe of issue 10/11's helper (deleted after).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class I10ProbeTest {
    @Test fun probe() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var available = false
        val tv = TextureView(activity)
        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) { available = true }
            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(s: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
        }
        activity.setContentView(tv)
        shadowOf(Looper.getMainLooper()).idle()
        println("PROBE hw=${tv.isHardwareAccelerated} available=$available isAvailable=${tv.isAvailable}")
        val st = runCatching { SurfaceTexture(0) }.onFailure { println("PROBE st fail $it") }.getOrNull()
        val surface = st?.let { runCatching { Surface(it) }.onFailure { e -> println("PROBE surface fail $e") }.getOrNull() }
        println("PROBE st=$st surface=$surface valid=${surface?.isValid}")
        val codec = MediaCodec.createDecoderByType("video/avc")
        runCatching {
            codec.configure(MediaFormat.createVideoFormat("video/avc", 1280, 720), surface, null, 0); codec.start()
            val i = codec.dequeueInputBuffer(1000); val b = codec.getInputBuffer(i)!!
            println("PROBE in=$i cap=${b.capacity()}")
            b.put(byteArrayOf(0, 0, 0, 1, 0x65, 1, 2)); codec.queueInputBuffer(i, 0, 7, 0, 0)
            val info = MediaCodec.BufferInfo(); val o = codec.dequeueOutputBuffer(info, 1000)
            println("PROBE out=$o size=${info.size}"); codec.releaseOutputBuffer(o, true)
        }.onFailure { println("PROBE codec fail $it") }
        val enc = MediaCodec.createEncoderByType("video/avc")
        println("PROBE enc=$enc")
        val cam = android.hardware.Camera.open()
        println("PROBE cam=$cam size=${cam.parameters.previewSize.width}x${cam.parameters.previewSize.height} fmt=${cam.parameters.previewFormat}")
    }
}
