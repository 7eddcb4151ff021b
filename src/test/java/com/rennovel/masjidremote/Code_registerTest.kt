/*
 * Drives the mosque registration form against TestCloud.api. isiForm opens Code_register and fills
 * every field with valid values, which each test can override with the pairs it passes. One test
 * registers through the fake Google sign-in and checks the new OWNER and mosque in the store. The
 * other checks that bad fields are refused before anything is sent.
 */
package com.rennovel.masjidremote

import android.view.View
import com.google.android.material.textfield.TextInputLayout
import com.rennovel.stubs.CloudApi
import com.rennovel.stubs.FakeGoogleSignIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Code_registerTest {
    /** The register screen with its form filled in; [kosongkan] leaves those fields as given. */
    private fun isiForm(vararg kosongkan: Pair<Int, String>): Code_register {
        TestCloud.api // the cloud replacement must be set before RetrofitClient is first read
        val register = Robolectric.buildActivity(Code_register::class.java).setup().get()
        // Map plus keeps the right-hand value for a repeated key, so each pair in kosongkan
        // replaces the default for that field.
        val isian = mapOf(R.id.etMosqueName to "Masjid Al-Hikmah", R.id.etLatitude to "-6.170200", R.id.etLongitude to "106.831100",
            R.id.etAddress to "Jl. Taman Wijaya Kusuma", R.id.etProvince to "DKI Jakarta", R.id.etCity to "Jakarta Pusat",
            R.id.etPostalCode to "10710", R.id.etFullName to "Pak Ahmad", R.id.etWhatsapp to "081234567890") + kosongkan
        isian.forEach { (id, text) -> register.findViewById<android.widget.EditText>(id).setText(text) }
        return register
    }

    @Test fun registerWithGoogleCreatesTheMosqueAndReturnsToLogin() {
        // A new id makes the email unique, so single() later finds exactly the user created by
        // this run.
        val email = "${CloudApi.newId("ketua")}@example.com"
        System.setProperty(FakeGoogleSignIn.SETTING, email)
        val register = isiForm()

        register.findViewById<View>(R.id.btnSave).performClick()
        // The next started activity appears only after the server reply, so waiting for it waits
        // for the registration.
        TestCloud.tungguSampai { shadowOf(register).peekNextStartedActivity() != null }

        assertEquals(Code_login::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
        assertEquals("Registrasi berhasil. Akun langsung aktif.", ShadowToast.getTextOfLatestToast())
        val owner = TestCloud.api.store.users.single { it.email == email }
        assertEquals("OWNER", owner.role)
        val mosque = TestCloud.api.mosqueOf(owner)
        // The typed text "-6.170200" is stored as the double -6.1702, so the list compares
        // numbers, not the typed strings.
        assertEquals(listOf("Masjid Al-Hikmah", "Jakarta Pusat", "DKI Jakarta", -6.1702, 106.8311),
            listOf(mosque.name, mosque.city, mosque.province, mosque.latitude, mosque.longitude))
    }

    @Test fun emptyAndNonNumericFieldsAreRefused() {
        // A space for the name, letters for the latitude and an empty longitude each give a
        // different error. The address keeps its valid default and shows no error.
        val register = isiForm(R.id.etMosqueName to " ", R.id.etLatitude to "abc", R.id.etLongitude to "")
        val mosques = TestCloud.api.store.mosques.size

        register.findViewById<View>(R.id.btnSave).performClick()

        val galat = { id: Int -> register.findViewById<TextInputLayout>(id).error?.toString() }
        assertEquals("Nama masjid wajib diisi", galat(R.id.tilMosqueName))
        assertEquals("Latitude tidak valid", galat(R.id.tilLatitude))
        assertEquals("Longitude wajib diisi", galat(R.id.tilLongitude))
        assertNull(galat(R.id.tilAddress))
        assertEquals("Lengkapi semua data registrasi", ShadowToast.getTextOfLatestToast())
        // The mosque count is unchanged and no screen was started, so nothing was sent.
        assertEquals(mosques, TestCloud.api.store.mosques.size)
        assertNull(shadowOf(register).nextStartedActivity)
    }
}
