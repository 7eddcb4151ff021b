/*
 * Hosts a ShowMap location picker as an activity. Launch extras say whether province and city are
 * required and may give a starting point. The picked coordinates, province and city come back as
 * RESULT_OK extras before the activity finishes. Lifecycle and permission callbacks are passed on
 * to the ShowMap instance once onCreate has built it.
 */
package com.rennovel.masjidremote

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.maplibre.android.geometry.LatLng

class Code_set_lokasi : AppCompatActivity() {

    private lateinit var showMap: ShowMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both flags default to true when the caller omits them.
        val needProvince = intent.getBooleanExtra(EXTRA_NEED_PROVINCE, true)
        val needCity = intent.getBooleanExtra(EXTRA_NEED_CITY, true)
        // A missing extra yields NaN, which fails the isFinite check below.
        val initialLatitude = intent.getDoubleExtra(EXTRA_INITIAL_LATITUDE, Double.NaN)
        val initialLongitude = intent.getDoubleExtra(EXTRA_INITIAL_LONGITUDE, Double.NaN)
        // Only a finite pair inside the valid ranges becomes a start point; latitude 95.0 with
        // longitude 10.0 gives null.
        val initialCoordinates = if (
            initialLatitude.isFinite() &&
            initialLongitude.isFinite() &&
            initialLatitude in -90.0..90.0 &&
            initialLongitude in -180.0..180.0
        ) {
            LatLng(initialLatitude, initialLongitude)
        } else {
            null
        }

        // The callback is the only place this activity sets a result, so leaving any other way
        // keeps the default canceled result.
        showMap = ShowMap(
            context = this,
            perluProvinsi = needProvince,
            perluKota = needCity,
            lokasiAwalDariForm = initialCoordinates,
            onLokasiDipilih = { latitude, longitude, province, city ->
                setResult(
                    RESULT_OK,
                    Intent()
                        .putExtra(EXTRA_LATITUDE, latitude)
                        .putExtra(EXTRA_LONGITUDE, longitude)
                        .putExtra(EXTRA_PROVINCE, province)
                        .putExtra(EXTRA_CITY, city)
                )
                finish()
            }
        )

        setContentView(showMap.create())
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // GPS is refreshed only for ShowMap's own request code and only when at least one
        // requested permission was granted.
        if (requestCode == ShowMap.REQUEST_LOCATION_PERMISSION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            showMap.refreshGps()
        }
    }

    override fun onStart() {
        super.onStart()
        // The isInitialized guards stop these callbacks from throwing if one runs before onCreate
        // has assigned showMap.
        if (::showMap.isInitialized) showMap.onStart()
    }

    override fun onResume() {
        super.onResume()
        if (::showMap.isInitialized) showMap.onResume()
    }

    override fun onPause() {
        // Teardown callbacks notify the map before calling super, while setup callbacks call super
        // first.
        if (::showMap.isInitialized) showMap.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (::showMap.isInitialized) showMap.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (::showMap.isInitialized) showMap.onLowMemory()
    }

    override fun onDestroy() {
        if (::showMap.isInitialized) showMap.onDestroy()
        super.onDestroy()
    }

    /**
     * The first four keys are read from the launching intent, and the last four are written to the
     * result.
     */
    companion object {
        const val EXTRA_NEED_PROVINCE = "extra_need_province"
        const val EXTRA_NEED_CITY = "extra_need_city"
        const val EXTRA_INITIAL_LATITUDE = "extra_initial_latitude"
        const val EXTRA_INITIAL_LONGITUDE = "extra_initial_longitude"
        const val EXTRA_LATITUDE = "extra_latitude"
        const val EXTRA_LONGITUDE = "extra_longitude"
        const val EXTRA_PROVINCE = "extra_province"
        const val EXTRA_CITY = "extra_city"
    }
}
