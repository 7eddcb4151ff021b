/*
 * Tests the map location picker against a local Geocoding server loaded from places.json, with
 * three public geocoding hosts redirected to it through system properties. Each test instance
 * opens Code_set_lokasi at the Monas coordinates and finds its only AutoCompleteTextView. It then
 * types a search, picks a suggestion and taps the Set Lokasi text. The result intent must carry
 * the chosen place's coordinates as six-decimal strings and, in one test, its province and city.
 */
package com.rennovel.masjidremote

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.rennovel.stubs.Geocoding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Code_set_lokasiTest {
    /**
     * Flattens the view tree depth first: the view itself comes first, then each child's subtree
     * in order.
     */
    private fun semuaView(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { semuaView(group.getChildAt(it)) } } ?: emptyList())

    private val geocoding = Geocoding(File("stubs/servers/places.json")).start().also { geocoding ->
        for ((host, path) in listOf("nominatim.openstreetmap.org" to "nominatim", "photon.komoot.io" to "photon", "overpass-api.de" to "overpass")) {
            // Each host's property points that host at the local server, under a path that tells
            // the three services apart.
            System.setProperty("masjid.server.$host", "http://127.0.0.1:${geocoding.port}/$path")
        }
    }

    // As the register form opens it: Monas typed in, province and city still blank.
    private val activity = Robolectric.buildActivity(Code_set_lokasi::class.java,
        Intent(RuntimeEnvironment.getApplication(), Code_set_lokasi::class.java)
            .putExtra(Code_set_lokasi.EXTRA_INITIAL_LATITUDE, -6.1754).putExtra(Code_set_lokasi.EXTRA_INITIAL_LONGITUDE, 106.8272)).setup().get()
    /**
     * Collected once after setup, so only views present at that moment can be found, such as the
     * search box and the Set Lokasi text.
     */
    private val views = semuaView(activity.window.decorView)
    private val cari = views.filterIsInstance<AutoCompleteTextView>().single()

    /**
     * Stops this instance's Geocoding server after every test.
     */
    @After fun stop() = geocoding.stop()

    @Test fun searchedPlaceIsReturnedWithProvinceAndCity() {
        cari.setText("istiqlal")
        TestCloud.tungguSampai { cari.adapter?.count == 1 }
        // Position 0 is the only suggestion, since the wait above saw exactly one.
        cari.onItemClickListener.onItemClick(null, null, 0, 0)
        views.filterIsInstance<TextView>().single { it.text == "Set Lokasi" }.performClick()
        TestCloud.tungguSampai { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Coordinates come back as strings with six decimals; for example, -6.1702 becomes
        // "-6.170200".
        assertEquals(listOf("-6.170200", "106.831100", "DKI Jakarta", "Jakarta Pusat"),
            listOf(Code_set_lokasi.EXTRA_LATITUDE, Code_set_lokasi.EXTRA_LONGITUDE, Code_set_lokasi.EXTRA_PROVINCE, Code_set_lokasi.EXTRA_CITY)
                .map { result.getStringExtra(it) })
    }

    @Test fun placeChosenFromFilteredSuggestionsIsTheOneTapped() {
        cari.setText("masjid")
        TestCloud.tungguSampai { (cari.adapter?.count ?: 0) > 1 }
        // More typed while the next search is still out: the dropdown filters its own entries.
        (cari.adapter as ArrayAdapter<*>).filter.filter("masjid cut")
        // The adapter's own filter narrows the earlier results to one entry without a new search.
        TestCloud.tungguSampai { cari.adapter.count == 1 }
        // Position 0 here indexes the filtered list, so the result must hold that entry's
        // coordinates, not those of the first unfiltered suggestion.
        cari.onItemClickListener.onItemClick(null, null, 0, 0)
        views.filterIsInstance<TextView>().single { it.text == "Set Lokasi" }.performClick()
        TestCloud.tungguSampai { activity.isFinishing }

        assertEquals(listOf("-6.186900", "106.833800"), listOf(Code_set_lokasi.EXTRA_LATITUDE, Code_set_lokasi.EXTRA_LONGITUDE)
            .map { shadowOf(activity).resultIntent.getStringExtra(it) })
    }
}
