// Stand-in for MapLibre's LatLng (the map renderer is not rebuilt; see stubs/maplibre). Not part of the app.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
