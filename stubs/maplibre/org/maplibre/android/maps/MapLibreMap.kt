// Stand-in for MapLibre's MapLibreMap (the map renderer is not rebuilt; see stubs/maplibre): keeps the
// camera, the markers and the listeners ShowMap sets; MapView draws them. Not part of the app.
package org.maplibre.android.maps

import android.os.Handler
import android.os.Looper
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng

class MapLibreMap internal constructor(private val view: MapView) {
    private val handler = Handler(Looper.getMainLooper())
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0)
    private var minZoom = 0.0
    private var maxZoom = 25.5
    internal val markers = ArrayList<Marker>()
    private val clickListeners = ArrayList<(LatLng) -> Boolean>()
    private val idleListeners = ArrayList<() -> Unit>()

    val cameraPosition: CameraPosition get() = camera

    /** No tiles are fetched: the style only marks the map ready, later on the main thread as in MapLibre. */
    fun setStyle(url: String, onStyleLoaded: () -> Unit) {
        handler.post(onStyleLoaded)
    }

    fun setMinZoomPreference(zoom: Double) { minZoom = zoom }
    fun setMaxZoomPreference(zoom: Double) { maxZoom = zoom }

    /** The camera jumps to the position; the idle listeners run afterwards, as when a move ends. */
    fun setCameraPosition(position: CameraPosition) {
        camera = CameraPosition(position.target ?: camera.target, position.zoom.coerceIn(minZoom, maxZoom))
        view.invalidate()
        handler.post { idleListeners.toList().forEach { it() } }
    }

    fun animateCamera(update: CameraUpdate) = setCameraPosition(update.position)

    fun addMarker(options: MarkerOptions): Marker = options.build().also { markers += it; view.invalidate() }
    fun updateMarker(marker: Marker) = view.invalidate()
    fun removeMarker(marker: Marker) { markers -= marker; view.invalidate() }

    fun addOnMapClickListener(listener: (LatLng) -> Boolean) { clickListeners += listener }
    fun addOnCameraIdleListener(listener: () -> Unit) { idleListeners += listener }

    /** A tap at this point: listeners run in order until one consumes it. */
    internal fun click(latLng: LatLng) = clickListeners.toList().any { it(latLng) }
}
