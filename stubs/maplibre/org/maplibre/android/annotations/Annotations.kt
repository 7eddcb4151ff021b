// Stand-in for MapLibre's marker classes (the map renderer is not rebuilt; see stubs/maplibre).
// Not part of the app.
package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLng

class Icon internal constructor(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap) = Icon(bitmap)

    companion object {
        private val instance = IconFactory()
        @JvmStatic fun getInstance(context: Context) = instance
    }
}

/** A marker on the map; a new position shows after MapLibreMap.updateMarker, as in MapLibre. */
class Marker internal constructor(var position: LatLng, val title: String?, val snippet: String?, val icon: Icon?)

class MarkerOptions {
    private var position = LatLng(0.0, 0.0)
    private var title: String? = null
    private var snippet: String? = null
    private var icon: Icon? = null
    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun snippet(snippet: String?) = apply { this.snippet = snippet }
    fun icon(icon: Icon?) = apply { this.icon = icon }
    internal fun build() = Marker(position, title, snippet, icon)
}
