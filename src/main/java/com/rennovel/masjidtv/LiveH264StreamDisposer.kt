/*
 * Ends a worker's run when its Compose effect is disposed; the order of the steps below matters.
 */
package com.rennovel.masjidtv

import android.view.TextureView

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

class LiveH264StreamDisposer(
    private val running: AtomicBoolean,
    private val worker: Thread,
    private val textureView: TextureView,
    private val textureLock: java.lang.Object,
) : DisposableEffectResult {
    override fun dispose() {
        // Clear the flag first so the worker sees it is stopped when the interrupt or the notify
        // below wakes it.
        running.set(false)
        worker.interrupt()
        textureView.surfaceTextureListener = null
        // notifyAll needs the lock held, and it wakes a thread blocked in a wait on the texture
        // lock.
        synchronized(textureLock) {
            textureLock.notifyAll()
        }
    }
}
