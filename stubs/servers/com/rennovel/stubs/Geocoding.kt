// Stand-in for the geocoding and place services ShowMap calls, over the small place list
// stubs/servers/places.json. Not part of the app. Each service answers under its own path, where the
// setting masjid.server.<host> points its host (see Main.LOCAL_SERVERS):
//   nominatim/reverse        (nominatim.openstreetmap.org) reverse geocoding, jsonv2 with "address"
//   photon/api/, photon/reverse  (photon.komoot.io) address search and reverse search, GeoJSON
//   overpass/api/interpreter (overpass-api.de) places around a point, for the query ShowMap posts
package com.rennovel.stubs

import com.google.gson.JsonObject
import java.io.File
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** kind is the OSM tag the place answers with, e.g. "amenity=place_of_worship". */
data class Place(val name: String = "", val kind: String = "", val religion: String? = null, val lat: Double = 0.0,
                 val lon: Double = 0.0, val city: String = "", val province: String = "")

class Geocoding(placesFile: File, port: Int = 0) {
    private val server = LocalHttpServer(port)
    private val places: List<Place> = gson.fromJson(placesFile.readText(), JsonObject::class.java)
        .getAsJsonArray("places").map { gson.fromJson(it, Place::class.java) }
    val port: Int get() = server.port

    init {
        server.route("GET", "/nominatim/reverse") { request ->
            // Nominatim answers a point far from everything it knows with an error object.
            val place = nearest(request.coordinate("lat"), request.coordinate("lon"), NOMINATIM_REACH_KM).firstOrNull()
                ?: return@route jsonReply(200, mapOf("error" to "Unable to geocode"))
            jsonReply(200, mapOf("name" to place.name, "lat" to place.lat.toString(), "lon" to place.lon.toString(),
                "display_name" to listOf(place.name, place.city, place.province, "Indonesia").distinct().joinToString(", "),
                "address" to mapOf("city" to place.city, "state" to place.province, "country" to "Indonesia", "country_code" to "id")))
        }
        server.route("GET", "/photon/reverse") { request ->
            val radius = request.query["radius"]?.toDoubleOrNull() ?: 1.0
            features(nearest(request.coordinate("lat"), request.coordinate("lon"), radius).take(request.limit()))
        }
        server.route("GET", "/photon/api/") { request ->
            val words = request.query["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
            if (words.isEmpty()) throw HttpError(400, "missing_query", "q is required")
            val found = places.filter { place -> words.all { "${place.name} ${place.city} ${place.province}".lowercase().contains(it) } }
            // Names that start with the query first, then names holding every word, then matches by city or province.
            val query = words.joinToString(" ")
            features(found.sortedWith(compareBy<Place>({ !it.name.lowercase().startsWith(query) },
                { !words.all(it.name.lowercase()::contains) }, { it.name.length })).take(request.limit()))
        }
        server.route("POST", "/overpass/api/interpreter") { request ->
            val query = URLDecoder.decode(String(request.body).substringAfter("data="), "UTF-8")
            val around = Regex("""around:([\d.]+),(-?[\d.]+),(-?[\d.]+)""").find(query)
                ?: throw HttpError(400, "bad_query", "Only (around:radius,lat,lon) queries are served")
            val (radius, lat, lon) = around.destructured
            // The tag keys asked for, e.g. nwr["amenity"] gives "amenity".
            val keys = Regex("""\["([^"=]+)"]""").findAll(query).map { it.groupValues[1] }.toSet()
            val found = nearest(lat.toDouble(), lon.toDouble(), radius.toDouble() / 1000).filter { it.kind.substringBefore('=') in keys }
            jsonReply(200, mapOf("version" to 0.6, "generator" to "stubs Geocoding", "elements" to found.map { place ->
                mapOf("type" to "node", "id" to places.indexOf(place) + 1L, "lat" to place.lat, "lon" to place.lon, "tags" to tags(place))
            }))
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop()

    private fun HttpRequest.coordinate(name: String): Double = query[name]?.toDoubleOrNull()
        ?: throw HttpError(400, "missing_$name", "$name is required")

    private fun HttpRequest.limit() = query["limit"]?.toIntOrNull() ?: 10

    /** The places within radiusKm of the point, nearest first. */
    private fun nearest(lat: Double, lon: Double, radiusKm: Double): List<Place> =
        places.map { it to distanceKm(lat, lon, it.lat, it.lon) }.filter { it.second <= radiusKm }.sortedBy { it.second }.map { it.first }

    private fun tags(place: Place) = listOfNotNull("name" to place.name,
        place.kind.substringBefore('=') to place.kind.substringAfter('='), place.religion?.let { "religion" to it }).toMap()

    /** A GeoJSON FeatureCollection as Photon gives it; coordinates are longitude first. */
    private fun features(found: List<Place>) = jsonReply(200, mapOf("type" to "FeatureCollection", "features" to found.map { place ->
        mapOf("type" to "Feature", "geometry" to mapOf("type" to "Point", "coordinates" to listOf(place.lon, place.lat)),
            "properties" to mapOf("name" to place.name, "city" to place.city, "state" to place.province, "country" to "Indonesia",
                "countrycode" to "ID", "osm_key" to place.kind.substringBefore('='), "osm_value" to place.kind.substringAfter('=')))
    }))

    companion object {
        private const val NOMINATIM_REACH_KM = 50.0

        /** Great-circle distance (haversine). */
        private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
            return 2 * 6371.0 * asin(sqrt(a))
        }
    }
}
