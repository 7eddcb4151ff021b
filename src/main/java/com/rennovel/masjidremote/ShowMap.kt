/*
 * Lets the user pick a point on a MapLibre map by tapping it, choosing an address search result,
 * or taking a GPS fix, then hands back the coordinates and, if asked, the province and city names
 * through a callback. create() builds the view tree and loads the map style asynchronously. Only
 * when the style has loaded does setupMap place the marker and register listeners, so code that
 * touches map depends on that having run. Address search, reverse geocoding and POI loading run on
 * background threads, each behind a volatile busy flag, and post their results to the UI thread,
 * which alone changes markers, lists and widgets. The host forwards its lifecycle calls to the
 * MapView through onStart to onDestroy.
 */
package com.rennovel.masjidremote

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rennovel.masjidtv.ServerUrls
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Icon
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

/**
 * Map picker wrapped around one MapView. perluProvinsi and perluKota decide whether
 * prosesSetLokasi runs reverse geocoding and whether those callback fields are filled; when both
 * are false the callback gets two empty strings straight away. A null lokasiAwalDariForm makes the
 * map start at the built-in default point and try the device location. onLokasiDipilih receives
 * latitude and longitude as six-decimal strings with a dot separator, plus province and city,
 * either of which may be empty.
 */
internal class ShowMap(
    private val context: Context,

    private val perluProvinsi: Boolean,

    private val perluKota: Boolean,

    private val lokasiAwalDariForm: LatLng?,

    private val onLokasiDipilih: (

        latitude: String,

        longitude: String,

        provinsi: String,

        kota: String

    ) -> Unit
) {

    /**
     * One parsed POI. icon holds the symbol drawn into the marker bitmap and is also its key in
     * cacheIcon; jenis becomes the marker snippet and nama its title.
     */
    private data class DataPoi(

        val latitude: Double,

        val longitude: Double,

        val nama: String,

        val jenis: String,

        val icon: String
    )

    /**
     * Added to the root in create() before the search box and the button, so both are drawn above
     * it in the FrameLayout.
     */
    private lateinit var mapView: MapView

    /**
     * Assigned only inside the getMapAsync callback; methods that read it earlier throw
     * UninitializedPropertyAccessException, which is why refreshGps checks isInitialized.
     */
    private lateinit var map: MapLibreMap

    /**
     * The single selection marker, created in setupMap; pindahMarker creates a new one if it is
     * still null.
     */
    private var marker: Marker? = null

    private lateinit var searchBox: AutoCompleteTextView

    private lateinit var tombolSetLokasi: TextView

    /**
     * Point that the Set Lokasi button sends; pindahMarker and setupMap overwrite it. It uses the
     * same default as setupMap, so a tap before the style loads still sends a valid point.
     */
    private var lokasiDipilih = lokasiAwalDariForm ?: LatLng(-6.2383, 106.9756)

    /**
     * Coordinates of the current search results, kept in step with namaList by index.
     */
    private val titikList = ArrayList<LatLng>()

    /**
     * Dropdown labels for the current search results; the same list object is given to the
     * ArrayAdapter.
     */
    private val namaList = ArrayList<String>()

    private val locationManager =

        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Listener for single location updates; only the latest one is kept so that onDestroy and the
     * next refresh can remove it.
     */
    private var gpsListener: LocationListener? = null

    /**
     * Busy flags are set on the UI thread and cleared in background finally blocks, hence
     * volatile. While one is set, new requests of that kind are dropped, not queued.
     */
    @Volatile private var requestAktif = false

    @Volatile private var reverseAktif = false

    @Volatile private var poiSedangLoad = false

    /**
     * Centre and zoom of the last POI request. NaN means no request has been made yet, which turns
     * off the distance check in loadPoi.
     */
    private var poiLatTerakhir = Double.NaN

    private var poiLonTerakhir = Double.NaN

    private var poiZoomTerakhir = 0.0

    /**
     * POI markers currently on the map, kept apart from the selection marker so hapusPoi can
     * remove only these.
     */
    private val markerPoi = ArrayList<Marker>()

    /**
     * Icons keyed by symbol, so each distinct symbol is drawn to a bitmap once and reused by every
     * marker that shows it.
     */
    private val cacheIcon = HashMap<String, Icon>()

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating; for example 16 dp
     * at density 2.75 gives 44 px.
     */
    private fun dp(nilai: Int): Int {

        return (nilai * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Builds the picker view. MapLibre.getInstance must run before the MapView is constructed. The
     * search box and button are added right away, while the style loads in the background and
     * setupMap runs only once it is ready. The returned view can be shown at once, but map-related
     * actions wait for the style.
     */
    fun create(): View {

        MapLibre.getInstance(context)

        val root = LayoutInflater.from(context)

            .inflate(R.layout.layout_set_lokasi, null) as FrameLayout

        mapView = MapView(context)

        // No saved state is passed, so camera and markers are rebuilt from scratch in setupMap
        // each time.
        mapView.onCreate(null)

        root.addView(

            mapView,

            FrameLayout.LayoutParams(

                FrameLayout.LayoutParams.MATCH_PARENT,

                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        buatSearch(root)

        buatTombolSetLokasi(root)

        mapView.getMapAsync { maplibre ->

            map = maplibre

            // setupMap is placed in the style-loaded callback because markers and listeners need a
            // loaded style.
            map.setStyle(ServerUrls.of("https://tiles.openfreemap.org/styles/liberty")) {

                setupMap()
            }
        }

        return root
    }

    /**
     * Runs once per style load. It centres the camera at zoom 16 on the start point, adds the
     * selection marker, registers tap and camera-idle listeners, starts GPS only when the form
     * gave no location, and forces a first POI load around the start point.
     */
    private fun setupMap() {

        val lokasiAwal = lokasiAwalDariForm ?: LatLng(-6.2383, 106.9756)

        lokasiDipilih = lokasiAwal

        // Zoom is limited to 3 through 20, so the 18 used by pindahMarker and the 14 threshold for
        // POIs both lie inside the range.
        map.setMinZoomPreference(3.0)

        map.setMaxZoomPreference(20.0)

        map.setCameraPosition(

            CameraPosition.Builder()

                .target(lokasiAwal)

                .zoom(16.0)

                .build()
        )

        marker = map.addMarker(

            MarkerOptions()

                .position(lokasiAwal)

                .title("Lokasi")
        )

        // A tap moves the marker without animation and forces a POI reload around the tapped
        // point. Returning true consumes the click, so other click handlers do not see it.
        map.addOnMapClickListener { latLng ->

            pindahMarker(latLng, false)

            loadPoi(latLng.latitude, latLng.longitude, true)

            true
        }

        // After each pan or zoom, POIs reload only at zoom 14 or more; loadPoi then skips the load
        // if the view has barely moved.
        map.addOnCameraIdleListener {

            val posisi = map.cameraPosition

            val target = posisi.target

            if (target != null && posisi.zoom >= 14.0) {

                loadPoi(target.latitude, target.longitude, false)
            }
        }

        // A location that came from the form is never replaced by a GPS fix.
        if (lokasiAwalDariForm == null) {

            ambilLokasiGps()
        }

        // Forced, so it runs at zoom 16 regardless of the distance check, unless another POI load
        // is already running.
        loadPoi(

            lokasiAwal.latitude,

            lokasiAwal.longitude,

            true
        )
    }

    /**
     * Public entry for the host, for example after a permission grant. It does nothing until the
     * map exists, because a fix would reach pindahMarker, which uses map.
     */
    fun refreshGps() {

        if (!::map.isInitialized) return

        ambilLokasiGps()
    }

    /**
     * Without any location permission it only asks the Activity for it and returns, so the result
     * must lead to another call such as refreshGps. With permission, it applies the newest
     * last-known fix at once and then asks for fresh single updates. The marker can therefore move
     * once for the cached fix and again for each provider that answers.
     */
    private fun ambilLokasiGps() {

        val hasFine = ContextCompat.checkSelfPermission(

            context,

            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarse = ContextCompat.checkSelfPermission(

            context,

            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasFine && !hasCoarse) {

            val activity = context as? Activity

            if (activity != null) {

                ActivityCompat.requestPermissions(

                    activity,

                    arrayOf(

                        Manifest.permission.ACCESS_FINE_LOCATION,

                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),

                    REQUEST_LOCATION_PERMISSION
                )
            }

            return
        }

        try {

            var lastLocation: Location? = null

            // Last-known GPS fixes are read only with fine permission, since that provider needs
            // it; the network provider is read with either permission.
            if (hasFine) {

                lastLocation =

                    locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }

            val networkLocation =

                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            // Prefer whichever known fix is the most recent
            if (networkLocation != null) {

                if (lastLocation == null ||

                    networkLocation.time > lastLocation.time) {

                    lastLocation = networkLocation
                }
            }

            // When no provider has a cached fix, nothing moves until a live update arrives.
            if (lastLocation != null) {

                gunakanLokasiGps(lastLocation)
            }

        } catch (error: SecurityException) {

            Log.e("SHOWMAP_GPS", error.message ?: "GPS ERROR")
        }

        // onDestroy removes only the listener stored in this field, so one from an earlier
        // refresh is removed before it is replaced.
        gpsListener?.let { locationManager.removeUpdates(it) }

        // Every fix this listener receives moves the marker with animation and forces a POI
        // reload.
        gpsListener = object : LocationListener {

            override fun onLocationChanged(location: Location) {

                gunakanLokasiGps(location)
            }

            override fun onStatusChanged(

                provider: String?,

                status: Int,

                extras: Bundle?
            ) {
            }

            override fun onProviderEnabled(provider: String) {
            }

            override fun onProviderDisabled(provider: String) {
            }
        }

        try {

            // GPS is asked only with fine permission and an enabled provider. The network provider
            // is asked whenever it is enabled, so both may answer and the later fix decides the
            // final marker position.
            if (hasFine &&
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                locationManager.requestSingleUpdate(

                    LocationManager.GPS_PROVIDER,

                    gpsListener!!,

                    Looper.getMainLooper()
                )
            }

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                locationManager.requestSingleUpdate(

                    LocationManager.NETWORK_PROVIDER,

                    gpsListener!!,

                    Looper.getMainLooper()
                )
            }

        } catch (error: Exception) {

            Log.e("SHOWMAP_GPS", error.message ?: "GPS ERROR")
        }
    }

    /**
     * Posts to the MapView's queue so the marker and POI work run on the UI thread, whether the
     * fix came from a cached read or from the listener.
     */
    private fun gunakanLokasiGps(location: Location) {

        val posisi = LatLng(

            location.latitude,

            location.longitude
        )

        mapView.post {

            pindahMarker(posisi, true)

            loadPoi(

                posisi.latitude,

                posisi.longitude,

                true
            )

            Log.d(

                "SHOWMAP_GPS",

                "LAT=${posisi.latitude} LON=${posisi.longitude}"
            )
        }
    }

    /**
     * Moves the single selection marker and records the point for the Set Lokasi button. With
     * animate the camera also flies to the point at zoom 18; taps pass false so the view does not
     * jump under the finger.
     */
    private fun pindahMarker(

        latLng: LatLng,

        animate: Boolean
    ) {

        lokasiDipilih = latLng

        if (marker == null) {

            marker = map.addMarker(

                MarkerOptions()

                    .position(latLng)

                    .title("Lokasi")
            )

        } else {

            // The marker is changed in place, and updateMarker makes the map redraw it at the new
            // position.
            marker?.position = latLng

            map.updateMarker(marker!!)
        }

        if (animate) {

            map.animateCamera(

                CameraUpdateFactory.newLatLngZoom(

                    latLng,

                    18.0
                )
            )
        }
    }

    /**
     * Adds the address search field at the top centre. Each edit of three or more trimmed
     * characters starts a Photon search, and picking a suggestion moves the marker there with
     * animation and forces a POI reload.
     */
    private fun buatSearch(root: FrameLayout) {

        searchBox = AutoCompleteTextView(context)

        searchBox.hint = "Cari alamat Indonesia"

        searchBox.textSize = 14f

        searchBox.setSingleLine(true)

        // Matches the length check in onTextChanged, so the dropdown and the search start from the
        // same three characters.
        searchBox.threshold = 3

        searchBox.setPadding(

            dp(16),

            0,

            dp(16),

            0
        )

        val shape = GradientDrawable()

        shape.setColor(Color.WHITE)

        shape.cornerRadius = dp(16).toFloat()

        shape.setStroke(

            dp(1),

            Color.LTGRAY
        )

        searchBox.background = shape

        // Three quarters of the screen width in pixels; on a 1080 px wide screen that is 810 px.
        val width = (context.resources.displayMetrics.widthPixels * 0.75).toInt()

        val params = FrameLayout.LayoutParams(

            width,

            dp(55)
        )

        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP

        params.topMargin = dp(20)

        root.addView(searchBox, params)

        searchBox.addTextChangedListener(

            object : TextWatcher {

                override fun beforeTextChanged(

                    s: CharSequence?,

                    start: Int,

                    count: Int,

                    after: Int
                ) {
                }

                override fun onTextChanged(

                    s: CharSequence?,

                    start: Int,

                    before: Int,

                    count: Int
                ) {

                    // Runs on every keystroke. cariAlamat drops calls while a request is running,
                    // so letters typed during a request do not start a new search and the list can
                    // match earlier text.
                    val teks = s.toString().trim()

                    if (teks.length >= 3) {

                        cariAlamat(teks)
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
        )

        searchBox.setOnItemClickListener { _, _, position, _ ->

            // Text typed after a search filters the dropdown, so its position is not an index of
            // titikList. The chosen name is the same object as its entry in namaList.
            val nama = searchBox.adapter.getItem(position)

            // Compares by identity rather than equality, so two suggestions with the same text
            // still resolve to their own coordinates.
            val index = namaList.indexOfFirst { it === nama }

            // indexOfFirst returns -1 when nothing matches, which falls outside the indices and is
            // ignored.
            if (index in titikList.indices) {

                val target = titikList[index]

                pindahMarker(target, true)

                loadPoi(

                    target.latitude,

                    target.longitude,

                    true
                )
            }
        }
    }

    /**
     * Adds the confirm button at the bottom centre; a click sends whatever lokasiDipilih holds at
     * that moment.
     */
    private fun buatTombolSetLokasi(root: FrameLayout) {

        tombolSetLokasi = TextView(context)

        tombolSetLokasi.text = "Set Lokasi"

        tombolSetLokasi.textSize = 16f

        tombolSetLokasi.setTextColor(Color.WHITE)

        tombolSetLokasi.gravity = Gravity.CENTER

        tombolSetLokasi.isClickable = true

        tombolSetLokasi.isFocusable = true

        val shape = GradientDrawable()

        shape.setColor(

            Color.rgb(

                35,

                110,

                200
            )
        )

        shape.cornerRadius = dp(16).toFloat()

        tombolSetLokasi.background = shape

        val width = (context.resources.displayMetrics.widthPixels * 0.75).toInt()

        val params = FrameLayout.LayoutParams(

            width,

            dp(55)
        )

        // Sits 50 dp above the bottom edge, mirroring the search box's 20 dp top margin.
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM

        params.bottomMargin = dp(50)

        root.addView(tombolSetLokasi, params)

        tombolSetLokasi.setOnClickListener {

            prosesSetLokasi(lokasiDipilih)
        }
    }

    /**
     * Formats the point with Locale.US so the decimal separator is a dot: latitude -6.2383 becomes
     * "-6.238300". When neither region field is needed, the callback runs at once on the calling
     * thread. Otherwise a worker thread fills the missing fields from three sources in turn, and
     * the callback is posted to the UI thread.
     */
    private fun prosesSetLokasi(lokasi: LatLng) {

        val latitude = String.format(

            Locale.US,

            "%.6f",

            lokasi.latitude
        )

        val longitude = String.format(

            Locale.US,

            "%.6f",

            lokasi.longitude
        )

        if (!perluProvinsi && !perluKota) {

            onLokasiDipilih(

                latitude,

                longitude,

                "",

                ""
            )

            return
        }

        // A second tap while a reverse lookup runs is ignored; the button is also disabled below.
        if (reverseAktif) return

        reverseAktif = true

        tombolSetLokasi.isEnabled = false

        tombolSetLokasi.text = "Memproses..."

        thread {

            // Both start blank so the first source fills them; later sources only fill what is
            // still blank.
            var provinsi = ""

            var kota = ""

            try {

                // Try the Android geocoder first, then Nominatim, then Photon for whatever is still missing
                val hasilAndroid = ambilWilayahAndroid(

                    lokasi.latitude,

                    lokasi.longitude
                )

                if (perluProvinsi && provinsi.isBlank()) {

                    provinsi = hasilAndroid.first
                }

                if (perluKota && kota.isBlank()) {

                    kota = hasilAndroid.second
                }

                if ((perluProvinsi && provinsi.isBlank()) ||

                    (perluKota && kota.isBlank())) {

                    val hasilNominatim = ambilWilayahNominatim(

                        lokasi.latitude,

                        lokasi.longitude
                    )

                    if (perluProvinsi && provinsi.isBlank()) {

                        provinsi = hasilNominatim.first
                    }

                    if (perluKota && kota.isBlank()) {

                        kota = hasilNominatim.second
                    }
                }

                if ((perluProvinsi && provinsi.isBlank()) ||

                    (perluKota && kota.isBlank())) {

                    val hasilPhoton = ambilWilayahPhoton(

                        lokasi.latitude,

                        lokasi.longitude
                    )

                    if (perluProvinsi && provinsi.isBlank()) {

                        provinsi = hasilPhoton.first
                    }

                    if (perluKota && kota.isBlank()) {

                        kota = hasilPhoton.second
                    }
                }

                // Checked again on the merged pair because city and province may come from
                // different sources, and a city equal to the province is blanked.
                kota = kotaYangValid(

                    kota,

                    provinsi
                )

                Log.d(

                    "SHOWMAP_REVERSE",

                    "provinsi=$provinsi kota=$kota"
                )

            } catch (error: Exception) {

                Log.e("SHOWMAP_REVERSE", error.message ?: "ERROR")

            } finally {

                // The flag is cleared and the callback is posted even after an exception, with
                // whatever fields were found before it.
                reverseAktif = false

                mapView.post {

                    onLokasiDipilih(

                        latitude,

                        longitude,

                        if (perluProvinsi) provinsi else "",

                        if (perluKota) kota else ""
                    )
                }
            }
        }
    }

    /**
     * Reverse-geocodes with the platform Geocoder using an Indonesian locale and takes the first
     * address only. The city is the first non-blank of sub-admin area, locality and sub-locality.
     * A missing geocoder, no result or any exception gives two empty strings. The call blocks, so
     * it runs only on the worker thread.
     */
    private fun ambilWilayahAndroid(

        latitude: Double,

        longitude: Double
    ): Pair<String, String> {

        if (!Geocoder.isPresent()) {

            return Pair("", "")
        }

        return try {

            val geocoder = Geocoder(

                context,

                Locale("id", "ID")
            )

            val hasil = geocoder.getFromLocation(

                latitude,

                longitude,

                1
            )

            val alamat = hasil?.firstOrNull()

            if (alamat == null) {

                Pair("", "")

            } else {

                val provinsi = alamat.adminArea?.trim() ?: ""

                val kota = pilihPertama(

                    alamat.subAdminArea,

                    alamat.locality,

                    alamat.subLocality
                )

                Pair(

                    provinsi,

                    kotaYangValid(

                        kota,

                        provinsi
                    )
                )
            }

        } catch (error: Exception) {

            Log.e("SHOWMAP_GEOCODER", error.message ?: "ERROR")

            Pair("", "")
        }
    }

    /**
     * Asks the Nominatim reverse endpoint for one address with its breakdown at a coarse zoom
     * level. A non-200 status, a missing address object or any exception gives an empty pair.
     * optString returns an empty string for absent keys, so pilihPertama skips them and moves on
     * to the next candidate.
     */
    private fun ambilWilayahNominatim(

        latitude: Double,

        longitude: Double
    ): Pair<String, String> {

        var connection: HttpURLConnection? = null

        return try {

            val url = URL(

                ServerUrls.of("https://nominatim.openstreetmap.org/reverse") +

                    "?format=jsonv2" +

                    "&lat=$latitude" +

                    "&lon=$longitude" +

                    "&zoom=10" +

                    "&addressdetails=1"
            )

            connection = url.openConnection() as HttpURLConnection

            // Connect and read timeouts of 15 s each bound how long this step adds before the
            // callback runs.
            connection.connectTimeout = 15000

            connection.readTimeout = 15000

            connection.setRequestProperty(

                "User-Agent",

                "MasjidTVRemote/1.0"
            )

            connection.setRequestProperty(

                "Accept",

                "application/json"
            )

            connection.setRequestProperty(

                "Accept-Language",

                "id-ID,id;q=0.9,en;q=0.5"
            )

            val responseCode = connection.responseCode

            if (responseCode != HttpURLConnection.HTTP_OK) {

                Log.e(

                    "SHOWMAP_NOMINATIM",

                    "HTTP $responseCode"
                )

                return Pair("", "")
            }

            val responseText = connection.inputStream

                .bufferedReader()

                .readText()

            val root = JSONObject(responseText)

            val address = root.optJSONObject("address") ?: return Pair("", "")

            // Province comes from state, then region; the city candidates below are tried in the
            // order listed.
            val provinsi = pilihPertama(

                address.optString("state"),

                address.optString("region")
            )

            val kota = pilihPertama(

                address.optString("city"),

                address.optString("municipality"),

                address.optString("county"),

                address.optString("state_district"),

                address.optString("town"),

                address.optString("city_district")
            )

            val kotaValid = kotaYangValid(

                kota,

                provinsi
            )

            Pair(

                provinsi,

                kotaValid
            )

        } catch (error: Exception) {

            Log.e("SHOWMAP_NOMINATIM", error.message ?: "ERROR")

            Pair("", "")

        } finally {

            connection?.disconnect()
        }
    }

    /**
     * Asks Photon for up to five features near the point. The features are scanned in order, and
     * each field is filled from the first feature that has it. For example, if the first feature
     * has a state but no city and the second has a county, the province comes from the first and
     * the city from the second. Failures give an empty pair.
     */
    private fun ambilWilayahPhoton(

        latitude: Double,

        longitude: Double
    ): Pair<String, String> {

        var connection: HttpURLConnection? = null

        return try {

            val url = URL(

                ServerUrls.of("https://photon.komoot.io/reverse") +

                    "?lat=$latitude" +

                    "&lon=$longitude" +

                    "&radius=10" +

                    "&limit=5"
            )

            connection = url.openConnection() as HttpURLConnection

            connection.connectTimeout = 15000

            connection.readTimeout = 15000

            connection.setRequestProperty(

                "User-Agent",

                "MasjidTVRemote/1.0"
            )

            connection.setRequestProperty(

                "Accept",

                "application/json"
            )

            val responseCode = connection.responseCode

            if (responseCode != HttpURLConnection.HTTP_OK) {

                Log.e(

                    "SHOWMAP_PHOTON",

                    "HTTP $responseCode"
                )

                return Pair("", "")
            }

            val responseText = connection.inputStream

                .bufferedReader()

                .readText()

            val root = JSONObject(responseText)

            val features = root.optJSONArray("features") ?: return Pair("", "")

            var provinsi = ""

            var kota = ""

            for (i in 0 until features.length()) {

                val feature = features.optJSONObject(i) ?: continue

                val properties = feature.optJSONObject("properties") ?: continue

                if (provinsi.isBlank()) {

                    provinsi = properties.optString("state").trim()
                }

                if (kota.isBlank()) {

                    kota = pilihPertama(

                        properties.optString("city"),

                        properties.optString("county"),

                        properties.optString("district"),

                        properties.optString("locality")
                    )
                }

                // Stops scanning once both fields are found, so later features cannot override
                // them.
                if (provinsi.isNotBlank() && kota.isNotBlank()) {

                    break
                }
            }

            val kotaValid = kotaYangValid(

                kota,

                provinsi
            )

            Pair(

                provinsi,

                kotaValid
            )

        } catch (error: Exception) {

            Log.e("SHOWMAP_PHOTON", error.message ?: "ERROR")

            Pair("", "")

        } finally {

            connection?.disconnect()
        }
    }

    /**
     * Returns the first argument that is non-blank after trimming, or an empty string; nulls and
     * blanks are skipped. For example, (null, "  ", " Foo ") gives "Foo".
     */
    private fun pilihPertama(

        vararg nilai: String?
    ): String {

        for (text in nilai) {

            val bersih = text?.trim() ?: ""

            if (bersih.isNotBlank()) {

                return bersih
            }
        }

        return ""
    }

    /**
     * Blanks a city that is empty or that equals the province ignoring case and surrounding
     * spaces. For example, kota "Jawa Barat" with provinsi " jawa barat" gives "", because some
     * sources repeat the province in a city-level field.
     */
    private fun kotaYangValid(

        kota: String,

        provinsi: String
    ): String {

        val kotaBersih = kota.trim()

        val provinsiBersih = provinsi.trim()

        if (kotaBersih.isBlank()) {

            return ""
        }

        if (kotaBersih.equals(

                provinsiBersih,

                ignoreCase = true)) {

            return ""
        }

        return kotaBersih
    }

    /**
     * Searches Photon for up to ten matches and keeps only those whose country contains
     * "Indonesia", ignoring case, so fewer than ten may appear. getJSONArray and getJSONObject
     * throw on missing keys, which ends the whole batch in the catch block without touching the
     * lists. The busy flag is cleared in finally on every path, including the early return on a
     * non-200 status.
     */
    private fun cariAlamat(teks: String) {

        if (requestAktif) return

        requestAktif = true

        thread {

            var connection: HttpURLConnection? = null

            try {

                val encoded = URLEncoder.encode(

                    teks,

                    "UTF-8"
                )

                val url = URL(

                    ServerUrls.of("https://photon.komoot.io/api/?q=$encoded&limit=10")
                )

                connection = url.openConnection() as HttpURLConnection

                connection.connectTimeout = 15000

                connection.readTimeout = 15000

                connection.setRequestProperty(

                    "User-Agent",

                    "ShowMapAndroid"
                )

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {

                    return@thread
                }

                val responseText = connection.inputStream

                    .bufferedReader()

                    .readText()

                val root = JSONObject(responseText)

                val features = root.getJSONArray("features")

                val hasilTitik = ArrayList<LatLng>()

                val hasilNama = ArrayList<String>()

                for (i in 0 until features.length()) {

                    val feature = features.getJSONObject(i)

                    val properties = feature.getJSONObject("properties")

                    val country = properties.optString("country")

                    if (!country.contains("Indonesia", true)) continue

                    val coordinates = feature

                        .getJSONObject("geometry")

                        .getJSONArray("coordinates")

                    // GeoJSON lists coordinates as longitude then latitude, so index 0 is the
                    // longitude.
                    val lon = coordinates.getDouble(0)

                    val lat = coordinates.getDouble(1)

                    hasilTitik.add(

                        LatLng(

                            lat,

                            lon
                        )
                    )

                    // Absent name or city fields become empty strings, so a label can have a
                    // leading or trailing space.
                    hasilNama.add(

                        properties.optString("name") +

                            " " +

                            properties.optString("city")
                    )
                }

                // Both lists are replaced together on the UI thread, so an entry of namaList
                // indexes the same entry in titikList.
                searchBox.post {

                    titikList.clear()

                    namaList.clear()

                    titikList.addAll(hasilTitik)

                    namaList.addAll(hasilNama)

                    // The adapter shares namaList, which the item click handler relies on when it
                    // looks an entry up by identity.
                    val adapter = ArrayAdapter(

                        context,

                        android.R.layout.simple_dropdown_item_1line,

                        namaList
                    )

                    searchBox.setAdapter(adapter)

                    if (namaList.isNotEmpty()) {

                        searchBox.showDropDown()
                    }
                }

            } catch (error: Exception) {

                Log.e("SHOWMAP_SEARCH", error.message ?: "ERROR")

            } finally {

                connection?.disconnect()

                requestAktif = false
            }
        }
    }
    /**
     * paksa skips the zoom check and the movement check, but no call passes the busy flag, so even
     * forced loads are dropped while one is running. For example, after a load at (-6.2383,
     * 106.9756) at zoom 16, an unforced call at (-6.2400, 106.9770) at zoom 16.5 differs by
     * 0.0017, 0.0014 and 0.5 and returns early. 0.004 degrees of latitude is about 440 m.
     */
    private fun loadPoi(

        latitude: Double,

        longitude: Double,

        paksa: Boolean
    ) {

        if (poiSedangLoad) return

        // Reads the live camera zoom, so this needs map to be initialised; every caller runs after
        // setupMap.
        val zoom = map.cameraPosition.zoom

        if (!paksa && zoom < 14.0) return

        // Skip reloading when the view barely moved since the last load
        if (!paksa &&

            !poiLatTerakhir.isNaN() &&

            !poiLonTerakhir.isNaN()) {

            val jarakLat =

                Math.abs(latitude - poiLatTerakhir)

            val jarakLon =

                Math.abs(longitude - poiLonTerakhir)

            val jarakZoom =

                Math.abs(zoom - poiZoomTerakhir)

            if (jarakLat < 0.004 &&
                jarakLon < 0.004 &&
                jarakZoom < 1.0) {

                return
            }
        }

        // The position is recorded before the request, so a failed load still counts as the last
        // one for the movement check.
        poiSedangLoad = true

        poiLatTerakhir = latitude

        poiLonTerakhir = longitude

        poiZoomTerakhir = zoom

        thread {

            var connection: HttpURLConnection? = null

            try {

                // The Overpass QL query finds nodes, ways and relations carrying any amenity,
                // shop, tourism or leisure tag within 1200 m of the point. "out center tags" gives
                // ways and relations a centre point instead of their geometry, which is why
                // bacaPoi falls back to center.
                val query = """
                    [out:json][timeout:20];
                    (
                      nwr["amenity"](around:1200,$latitude,$longitude);
                      nwr["shop"](around:1200,$latitude,$longitude);
                      nwr["tourism"](around:1200,$latitude,$longitude);
                      nwr["leisure"](around:1200,$latitude,$longitude);
                    );
                    out center tags;
                    """.trimIndent()

                // Overpass reads the query from a form field named data, so it is URL-encoded and
                // sent as the POST body.
                val postData = "data=" +

                    URLEncoder.encode(

                        query,

                        "UTF-8"
                    )

                connection = URL(

                    ServerUrls.of("https://overpass-api.de/api/interpreter")
                ).openConnection() as HttpURLConnection

                connection.requestMethod = "POST"

                connection.doOutput = true

                connection.connectTimeout = 20000

                connection.readTimeout = 25000

                connection.setRequestProperty(

                    "User-Agent",

                    "ShowMapAndroid"
                )

                connection.setRequestProperty(

                    "Content-Type",

                    "application/x-www-form-urlencoded"
                )

                connection.outputStream.use { output ->

                    output.write(

                        postData.toByteArray(Charsets.UTF_8)
                    )
                }

                if (connection.responseCode != HttpURLConnection.HTTP_OK) {

                    return@thread
                }

                val responseText =

                    connection.inputStream
                        .bufferedReader()
                        .readText()

                val hasil =

                    bacaPoi(responseText)

                // tampilkanPoi runs on the UI thread and replaces the previous POI markers, even
                // when the new list is empty.
                mapView.post {

                    tampilkanPoi(hasil)
                }

            } catch (error: Exception) {

                Log.e("SHOWMAP_POI", error.message ?: "ERROR")

            } finally {

                connection?.disconnect()

                poiSedangLoad = false
            }
        }
    }
    /**
     * Turns the Overpass response into at most 100 named, de-duplicated points. Nodes carry lat
     * and lon directly; other elements use their centre, and elements with neither or without a
     * name are skipped. A parse error partway returns the points collected so far, not an empty
     * list.
     */
    private fun bacaPoi(

        jsonText: String

    ): ArrayList<DataPoi> {

        val hasil = ArrayList<DataPoi>()

        return try {

            val root = JSONObject(jsonText)

            val elements = root.getJSONArray("elements")

            val dilihat = HashSet<String>()

            for (i in 0 until elements.length()) {

                if (hasil.size >= 100) break

                val item = elements.getJSONObject(i)

                val tags = item.optJSONObject("tags") ?: continue

                var latitude = Double.NaN

                var longitude = Double.NaN

                if (item.has("lat") && item.has("lon")) {

                    latitude = item.optDouble("lat")

                    longitude = item.optDouble("lon")

                } else {

                    val center = item.optJSONObject("center")

                    if (center != null) {

                        latitude = center.optDouble("lat")

                        longitude = center.optDouble("lon")
                    }
                }

                if (latitude.isNaN() || longitude.isNaN()) continue

                val nama = tags.optString("name").trim()

                if (nama.isBlank()) continue

                val jenis = jenisPoi(tags)

                val icon = iconPoi(tags)

                // For example, name "A" at -6.5, 106.9 gives the key "A--6.5-106.9"; two elements
                // with the same name and the same coordinates collapse into one marker.
                val kunci = nama + "-" + latitude + "-" + longitude

                if (dilihat.contains(kunci)) continue

                dilihat.add(kunci)

                hasil.add(

                    DataPoi(

                        latitude,

                        longitude,

                        nama,

                        jenis,

                        icon
                    )
                )
            }

            hasil

        } catch (error: Exception) {

            Log.e("SHOWMAP_POI", error.message ?: "ERROR")

            hasil
        }
    }

    /**
     * Picks a marker symbol from the OSM tags; the first matching branch wins. Places of worship
     * are checked first and split by religion. The named shop types come before the catch-all for
     * any shop, and anything else gets a generic pin.
     */
    private fun iconPoi(

        tags: JSONObject

    ): String {

        val amenity = tags.optString("amenity")

        val religion = tags.optString("religion")

        val shop = tags.optString("shop")

        val tourism = tags.optString("tourism")

        val leisure = tags.optString("leisure")

        return when {

            amenity == "place_of_worship" -> {

                when (religion) {

                    "muslim" -> "🕌"

                    "christian" -> "⛪"

                    "hindu" -> "🛕"

                    "buddhist" -> "☸"

                    else -> "🙏"
                }
            }

            amenity == "hospital" ||
            amenity == "clinic" -> {

                "🏥"
            }

            amenity == "pharmacy" -> {

                "💊"
            }

            amenity == "school" ||
            amenity == "college" ||
            amenity == "university" -> {

                "🏫"
            }

            amenity == "fuel" -> {

                "⛽"
            }

            amenity == "bank" ||
            amenity == "atm" -> {

                "🏦"
            }

            amenity == "restaurant" ||
            amenity == "fast_food" -> {

                "🍴"
            }

            amenity == "cafe" -> {

                "☕"
            }

            shop == "supermarket" ||
            shop == "convenience" ||
            shop == "mall" -> {

                "🛒"
            }

            shop.isNotBlank() -> {

                "🛍"
            }

            tourism == "hotel" ||
            tourism == "hostel" ||
            tourism == "guest_house" -> {

                "🏨"
            }

            leisure == "park" ||
            leisure == "garden" -> {

                "🌳"
            }

            else -> {

                "📍"
            }
        }
    }

    /**
     * Builds the snippet text by priority: amenity, then shop with a "Toko: " prefix, then
     * tourism, then leisure. For example, shop=bakery with no amenity gives "Toko: bakery".
     * "Tempat" appears only when all four tags are blank.
     */
    private fun jenisPoi(

        tags: JSONObject

    ): String {

        val amenity = tags.optString("amenity")

        val shop = tags.optString("shop")

        val tourism = tags.optString("tourism")

        val leisure = tags.optString("leisure")

        return when {

            amenity.isNotBlank() -> amenity

            shop.isNotBlank() -> "Toko: $shop"

            tourism.isNotBlank() -> tourism

            leisure.isNotBlank() -> leisure

            else -> "Tempat"
        }
    }

    /**
     * Clears the previous POI markers first, so the map holds only the points from the latest
     * completed load.
     */
    private fun tampilkanPoi(

        daftar: ArrayList<DataPoi>
    ) {

        hapusPoi()

        for (item in daftar) {

            val titik = LatLng(

                item.latitude,

                item.longitude
            )

            val icon = ambilIcon(item.icon)

            val marker = map.addMarker(

                MarkerOptions()

                    .position(titik)

                    .title(item.nama)

                    .snippet(item.jenis)

                    .icon(icon)
            )

            markerPoi.add(marker)
        }
    }

    /**
     * getOrPut draws and wraps a bitmap only on the first request for a symbol; later calls return
     * the cached Icon.
     */
    private fun ambilIcon(

        simbol: String

    ): Icon {

        return cacheIcon.getOrPut(simbol) {

            val bitmap = buatBitmapIcon(simbol)

            IconFactory.getInstance(context)

                .fromBitmap(bitmap)
        }
    }

    /**
     * Draws an 80 by 80 px badge, fixed in pixels rather than dp: a white disc, a dark grey 3 px
     * outline on the same circle, and the symbol in 38 px bold text centred on it.
     */
    private fun buatBitmapIcon(

        simbol: String
    ): Bitmap {

        val ukuran = 80

        val bitmap = Bitmap.createBitmap(

            ukuran,

            ukuran,

            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitmap)

        val paint = Paint(

            Paint.ANTI_ALIAS_FLAG
        )

        paint.color = Color.WHITE

        // The radius is 36, which leaves a 4 px margin so the 3 px outline drawn on the same
        // circle is not clipped at the bitmap edge.
        canvas.drawCircle(

            ukuran / 2f,

            ukuran / 2f,

            ukuran / 2f - 4,

            paint
        )

        paint.color = Color.DKGRAY

        paint.style = Paint.Style.STROKE

        paint.strokeWidth = 3f

        canvas.drawCircle(

            ukuran / 2f,

            ukuran / 2f,

            ukuran / 2f - 4,

            paint
        )

        val textPaint = Paint(

            Paint.ANTI_ALIAS_FLAG
        )

        textPaint.color = Color.BLACK

        textPaint.textSize = 38f

        textPaint.textAlign = Paint.Align.CENTER

        textPaint.typeface = Typeface.DEFAULT_BOLD

        // ascent is negative and descent positive. With ascent -35 and descent 9 the baseline
        // below becomes 40 - (-26 / 2) = 53, which puts the glyph's middle at the circle's centre.
        val fontMetrics = textPaint.fontMetrics

        // Center the symbol vertically around the circle's middle
        val posisiY = ukuran / 2f -

            (fontMetrics.ascent +

            fontMetrics.descent) / 2f

        canvas.drawText(

            simbol,

            ukuran / 2f,

            posisiY,

            textPaint
        )

        return bitmap
    }

    /**
     * Removes only the POI markers; the selection marker is kept in its own field and stays on the
     * map.
     */
    private fun hapusPoi() {

        for (item in markerPoi) {

            map.removeMarker(item)
        }

        markerPoi.clear()
    }

    /**
     * These lifecycle calls forward straight to the MapView and require create() to have run
     * first, because mapView is lateinit.
     */
    fun onStart() {

        mapView.onStart()
    }

    fun onResume() {

        mapView.onResume()
    }

    fun onPause() {

        mapView.onPause()
    }

    fun onStop() {

        mapView.onStop()
    }

    fun onLowMemory() {

        mapView.onLowMemory()
    }

    /**
     * Stops the pending location updates before the MapView is destroyed so that no late fix
     * reaches pindahMarker. Errors from removal are swallowed so mapView.onDestroy still runs.
     */
    fun onDestroy() {

        try {

            gpsListener?.let {

                locationManager.removeUpdates(it)
            }

        } catch (_: Exception) {
        }

        mapView.onDestroy()
    }

    companion object {

        /**
         * Request code passed to requestPermissions; the Activity receives it in
         * onRequestPermissionsResult to recognise this request.
         */
        const val REQUEST_LOCATION_PERMISSION = 7001
    }
}
