package com.rennovel.masjidremote

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.rennovel.stubs.Geocoding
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
    private fun semuaView(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { semuaView(group.getChildAt(it)) } } ?: emptyList())

    @Test fun searchedPlaceIsReturnedWithProvinceAndCity() {
        val geocoding = Geocoding(File("stubs/servers/places.json")).start()
        for ((host, path) in listOf("nominatim.openstreetmap.org" to "nominatim", "photon.komoot.io" to "photon", "overpass-api.de" to "overpass")) {
            System.setProperty("masjid.server.$host", "http://127.0.0.1:${geocoding.port}/$path")
        }
        // As the register form opens it: Monas typed in, province and city still blank.
        val intent = Intent(RuntimeEnvironment.getApplication(), Code_set_lokasi::class.java)
            .putExtra(Code_set_lokasi.EXTRA_INITIAL_LATITUDE, -6.1754).putExtra(Code_set_lokasi.EXTRA_INITIAL_LONGITUDE, 106.8272)
        val activity = Robolectric.buildActivity(Code_set_lokasi::class.java, intent).setup().get()
        val views = semuaView(activity.window.decorView)
        val cari = views.filterIsInstance<AutoCompleteTextView>().single()

        cari.setText("istiqlal")
        TestCloud.tungguSampai { cari.adapter?.count == 1 }
        cari.onItemClickListener.onItemClick(null, null, 0, 0)
        views.filterIsInstance<TextView>().single { it.text == "Set Lokasi" }.performClick()
        TestCloud.tungguSampai { activity.isFinishing }

        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(listOf("-6.170200", "106.831100", "DKI Jakarta", "Jakarta Pusat"),
            listOf(Code_set_lokasi.EXTRA_LATITUDE, Code_set_lokasi.EXTRA_LONGITUDE, Code_set_lokasi.EXTRA_PROVINCE, Code_set_lokasi.EXTRA_CITY)
                .map { result.getStringExtra(it) })
        geocoding.stop()
    }
}
