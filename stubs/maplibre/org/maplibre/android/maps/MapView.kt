// Stand-in for MapLibre's MapView (the native renderer cannot run on the JVM; see stubs/maplibre): a
// plain view that draws a tile grid, a dot (or the marker's icon) per marker with its title, and turns a
// tap into the LatLng under it (Web Mercator, 512 dp tiles as in MapLibre). Not part of the app.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.maplibre.android.geometry.LatLng
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapView(context: Context) : View(context) {
    private val map = MapLibreMap(this)
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var downX = 0f
    private var downY = 0f

    // The lifecycle calls have nothing to start or free without a renderer.
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {}

    /** The map arrives later on the main thread, as in MapLibre. */
    fun getMapAsync(callback: (MapLibreMap) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(map) }
    }

    private val worldSize get() = 512 * density * 2.0.pow(map.cameraPosition.zoom)
    private fun worldX(longitude: Double) = (longitude + 180) / 360 * worldSize
    private fun worldY(latitude: Double): Double {
        val radians = Math.toRadians(latitude)
        return (1 - ln(tan(radians) + 1 / cos(radians)) / PI) / 2 * worldSize
    }
    private val center get() = map.cameraPosition.target ?: LatLng(0.0, 0.0)

    private fun screenX(longitude: Double) = (worldX(longitude) - worldX(center.longitude) + width / 2.0).toFloat()
    private fun screenY(latitude: Double) = (worldY(latitude) - worldY(center.latitude) + height / 2.0).toFloat()

    /** The coordinates under a point of this view. */
    private fun latLngAt(x: Float, y: Float): LatLng {
        val wx = x - width / 2.0 + worldX(center.longitude)
        val wy = y - height / 2.0 + worldY(center.latitude)
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * wy / worldSize)))), wx / worldSize * 360 - 180)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(236, 232, 222))
        // Lines fixed to the map every quarter tile, so a camera move shows as a moved grid.
        val grid = 128 * density
        paint.color = Color.rgb(200, 196, 186)
        paint.strokeWidth = density
        val left = worldX(center.longitude) - width / 2.0
        val top = worldY(center.latitude) - height / 2.0
        var x = (floor(left / grid) * grid - left).toFloat()
        while (x < width) { canvas.drawLine(x, 0f, x, height.toFloat(), paint); x += grid }
        var y = (floor(top / grid) * grid - top).toFloat()
        while (y < height) { canvas.drawLine(0f, y, width.toFloat(), y, paint); y += grid }

        paint.textSize = 11 * density
        for (marker in map.markers) {
            val px = screenX(marker.position.longitude)
            val py = screenY(marker.position.latitude)
            val icon = marker.icon?.bitmap
            if (icon != null) {
                canvas.drawBitmap(icon, px - icon.width / 2f, py - icon.height / 2f, null)
            } else {
                paint.color = Color.WHITE
                canvas.drawCircle(px, py, 9 * density, paint)
                paint.color = Color.rgb(211, 47, 47)
                canvas.drawCircle(px, py, 7 * density, paint)
            }
            paint.color = Color.DKGRAY
            marker.title?.let { canvas.drawText(it, px + 12 * density, py + 4 * density, paint) }
        }
        paint.color = Color.GRAY
        canvas.drawText(String.format(Locale.US, "peta stand-in  %.5f, %.5f  zoom %.1f", center.latitude, center.longitude,
            map.cameraPosition.zoom), 8 * density, height - 8 * density, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = event.x; downY = event.y }
            // Only a tap is understood; a drag does not pan this map.
            MotionEvent.ACTION_UP -> if (abs(event.x - downX) < 10 * density && abs(event.y - downY) < 10 * density) {
                performClick()
                map.click(latLngAt(event.x, event.y))
            }
        }
        return true
    }
}
