/*
 * Drives the mosque profile screen against TestCloud.api with a signed-in OWNER whose mosque is
 * created anew for each test instance. bukaProfil saves a session, opens Code_profile and waits
 * until the server's data is on screen. The tests then type into fields, tap the save button, and
 * check both the form's errors and the stored mosque object that the server changed. The logo test
 * answers the document picker with a generated image file and compares the uploaded bytes in the
 * server's files directory. Every wait goes through TestCloud.tungguSampai, because replies reach
 * the screen only when the main looper runs.
 */
package com.rennovel.masjidremote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.stubs.DocumentPicker
import com.rennovel.stubs.StoredMosque
import com.rennovel.stubs.StoredUser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Code_profileTest {
    /**
     * One OWNER of a newly created mosque; JUnit builds a new test instance for each test, so no
     * test sees another's edits.
     */
    private val owner: StoredUser = TestCloud.masjidBaru("OWNER").single()
    /**
     * The contact fields are written straight into the stored mosque before the screen opens, so
     * the first load must show them.
     */
    private val mosque: StoredMosque = TestCloud.api.mosqueOf(owner).apply {
        address = "Jl. Braga 1"; whatsapp = "0812000111"; email = "dkm@example.com"; latitude = -6.9; longitude = 107.6
    }

    /** Signs the OWNER in and opens the profile, once the server's profile is on screen. */
    private fun bukaProfil(): Code_profile {
        // Tokens are saved before the activity is built, so the screen starts already signed in as
        // the OWNER.
        val tokens = TestCloud.api.issueSession(owner)
        SessionManager(RuntimeEnvironment.getApplication()).saveTokens(tokens.access_token, tokens.refresh_token)
        // setup() runs the activity through onResume. The address field is compared with the
        // stored value because it is filled only once the profile reply is handled.
        return Robolectric.buildActivity(Code_profile::class.java).setup().get().also { profile ->
            TestCloud.tungguSampai { profile.teks(R.id.etAddress) == mosque.address }
        }
    }

    private fun Code_profile.teks(id: Int) = findViewById<android.widget.TextView>(id).text.toString()
    private fun Code_profile.isi(id: Int, value: String) = findViewById<android.widget.EditText>(id).setText(value)
    /**
     * Returns null when the layout shows no error, which is what the tests compare against after a
     * field becomes valid.
     */
    private fun Code_profile.galat(id: Int) = findViewById<com.google.android.material.textfield.TextInputLayout>(id).error?.toString()

    @Test fun showsEditsAndSavesTheProfile() {
        val profile = bukaProfil()
        // The double -6.9 appears in its field as the text "-6.9".
        assertEquals(listOf(mosque.name, "0812000111", "dkm@example.com", "-6.9"),
            listOf(R.id.etMosqueName, R.id.etWhatsapp, R.id.etEmail, R.id.etLatitude).map { profile.teks(it) })

        profile.isi(R.id.etMosqueName, "Masjid Raya Bandung")
        profile.isi(R.id.etWhatsapp, "0812999888")
        profile.findViewById<View>(R.id.btnSave).performClick()
        // The screen closes itself after a successful save, so waiting on isFinishing also waits
        // for the server reply.
        TestCloud.tungguSampai { profile.isFinishing }

        // The stored mosque object itself changed, so the save reached the server.
        assertEquals("Masjid Raya Bandung" to "0812999888", mosque.name to mosque.whatsapp)
        // The mosque name kept in the session is updated too, as read through a new
        // SessionManager.
        assertEquals("Masjid Raya Bandung", SessionManager(profile).mosqueName)
        assertEquals("Profil berhasil disimpan", ShadowToast.getTextOfLatestToast())
    }

    @Test fun refusesMissingOrInvalidFieldsWithoutSending() {
        val profile = bukaProfil()
        profile.isi(R.id.etMosqueName, "")
        // A lone space counts as empty, as the second expected error shows.
        profile.isi(R.id.etWhatsapp, " ")
        profile.isi(R.id.etEmail, "")
        profile.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(listOf("Nama masjid wajib diisi", "No. WhatsApp wajib diisi", "Email wajib diisi"),
            listOf(R.id.tilMosqueName, R.id.tilWhatsapp, R.id.tilEmail).map { profile.galat(it) })

        profile.isi(R.id.etMosqueName, "Masjid Baru")
        profile.isi(R.id.etWhatsapp, "0812")
        profile.isi(R.id.etEmail, "bukan-email")
        profile.findViewById<View>(R.id.btnSave).performClick()
        // The errors are recomputed on each tap: the two fixed fields lose theirs, and the short
        // number "0812" passes, leaving only the email format error.
        assertEquals(listOf(null, null, "Format email tidak valid"),
            listOf(R.id.tilMosqueName, R.id.tilWhatsapp, R.id.tilEmail).map { profile.galat(it) })

        profile.isi(R.id.etEmail, "dkm@example.com")
        // 95 is outside the latitude range of -90 to 90, and the save stops with a toast rather
        // than a field error.
        profile.isi(R.id.etLatitude, "95")
        profile.findViewById<View>(R.id.btnSave).performClick()
        assertNull(profile.galat(R.id.tilEmail))
        assertEquals("Silakan set lokasi masjid terlebih dahulu", ShadowToast.getTextOfLatestToast())
        // The name stays the one masjidBaru gave, so none of the three refused taps reached the
        // server.
        assertEquals("Masjid Al-Ikhlas", mosque.name)
    }

    @Test fun logoPngIsSentAsItIsAndJpegAsScaledWebp() {
        val profile = bukaProfil()
        val png = gambar(400, 300, Bitmap.CompressFormat.PNG, "png")
        profile.pilihLogo(png)
        // A PNG is uploaded unchanged: the server file holds exactly the generated bytes.
        assertArrayEquals(png.readBytes(), File(TestCloud.api.filesDir, mosque.logo_url!!).readBytes())

        // A 2400x1200 JPEG is re-encoded as WebP and scaled down to 1920x960, keeping its 2:1
        // ratio.
        profile.pilihLogo(gambar(2400, 1200, Bitmap.CompressFormat.JPEG, "jpg"))
        assertTrue(mosque.logo_url!!.endsWith(".webp"))
        val webp = File(TestCloud.api.filesDir, mosque.logo_url!!).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(1920 to 960, webp.width to webp.height)
        // The new logo path is also kept in the session, and the logo view becomes visible once
        // the logo loads.
        assertEquals(mosque.logo_url, SessionManager(profile).mosqueLogoUrl)
        TestCloud.tungguSampai { profile.findViewById<View>(R.id.ivMosqueLogo).visibility == View.VISIBLE }
    }

    /** Taps "Ubah Logo", answers the document picker with the file and waits for the upload. */
    private fun Code_profile.pilihLogo(file: File) {
        // The old path lets the wait tell the new upload apart from the logo that was set before.
        val before = mosque.logo_url
        findViewById<View>(R.id.tvChangeLogo).performClick()
        DocumentPicker.answer(this, shadowOf(this).nextStartedActivity, file)
        // The label returns to its idle text after the upload, so both conditions together mean
        // the reply was handled.
        TestCloud.tungguSampai { mosque.logo_url != before && teks(R.id.tvChangeLogo) == "Ubah Logo" }
    }

    /**
     * Writes a solid green bitmap of the given size to a temp file with the given extension, at
     * quality 90. The file is deleted when the JVM exits.
     */
    private fun gambar(width: Int, height: Int, format: Bitmap.CompressFormat, extension: String): File =
        File.createTempFile("logo", ".$extension").apply {
            deleteOnExit()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.GREEN) }
            outputStream().use { bitmap.compress(format, 90, it) }
        }
}
