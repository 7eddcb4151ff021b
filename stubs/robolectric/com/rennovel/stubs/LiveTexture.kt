// Stand-in for the TV's compositor as far as a TextureView needs it: Robolectric draws no hardware layers, so a
// TextureView never gets its SurfaceTexture. Here it gets one when attached to a window, and its listener hears
// of it as on a device; nothing drawn into it shows. Registered in robolectric.properties. Not part of the app.
package com.rennovel.stubs

import android.graphics.SurfaceTexture
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TextureView::class)
class LiveTexture : ShadowTextureView() {
    @Implementation
    protected fun onAttachedToWindow() {
        val texture = realView as TextureView
        reflector(TextureViewReflector::class.java, texture).onAttachedToWindow()
        if (texture.isAvailable) return
        val surface = SurfaceTexture(0)
        ReflectionHelpers.setField(texture, "mSurface", surface)
        texture.surfaceTextureListener?.onSurfaceTextureAvailable(surface, texture.width, texture.height)
    }

    @ForType(TextureView::class)
    interface TextureViewReflector {
        @Direct fun onAttachedToWindow()
    }
}
