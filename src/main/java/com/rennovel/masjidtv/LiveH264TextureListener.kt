/*
 * Mirrors the TextureView surface lifecycle into a shared boolean flag. After each change it calls
 * notifyAll on a shared lock, so a thread waiting there can wake and check the flag again.
 */
package com.rennovel.masjidtv

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.TextureView

import java.util.concurrent.atomic.AtomicBoolean

// Tracks texture readiness and wakes any thread waiting on the texture lock.
class LiveH264TextureListener(
    private val textureReady: AtomicBoolean,
    private val textureLock: java.lang.Object,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Log.i("MasjidTvH264", "Texture TV AVAILABLE valid=true size=${width}x$height")
        // Set the flag before notifying so that any woken waiter already reads true.
        textureReady.set(true)
        synchronized(textureLock) {
            textureLock.notifyAll()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Log.i("MasjidTvH264", "Texture TV CHANGED size=${width}x$height")
        // A resize also marks the texture ready, so a waiter is released even if it missed the
        // available callback.
        textureReady.set(true)
        synchronized(textureLock) {
            textureLock.notifyAll()
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Log.w("MasjidTvH264", "Texture TV DESTROYED")
        // Going false here tells a waiting worker that it no longer has a surface to use.
        textureReady.set(false)
        synchronized(textureLock) {
            textureLock.notifyAll()
        }
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true
    }

    /**
     * Frame updates carry no readiness change, so nothing is signalled.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
