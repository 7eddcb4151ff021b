/*
 * Runs the TV display and the remote's live screen in one sandbox. PairedTv pairs the TV with a
 * new mosque and connects the remote to it over loopback, and Code_live then streams the camera to
 * the TV. The test starts live with a message and checks the TV's local API and screen. It then
 * updates the message, stops the stream, and checks that the stream port is closed.
 */
package com.rennovel.masjidremote

import android.Manifest
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rennovel.masjidtv.TvDisplayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.Socket
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class TvLiveLinkTest {
    // The rule closes the TV after each test, which frees the local API's fixed port.
    @get:Rule val tv = createAndroidComposeRule<TvDisplayActivity>()
    /**
     * Built with the rule so it can read the TV's semantics tree and advance its clock.
     */
    private val link = PairedTv(tv)

    @Test fun theCameraGoesLiveOnTheTvWithItsMessageUntilStopped() {
        link.sambungkan()
        // Granted before Code_live is built, so the screen reports the camera ready at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val live = Robolectric.buildActivity(Code_live::class.java).setup().get()
        val status = { live.findViewById<TextView>(R.id.tvStatus).text.toString() }
        assertEquals("Kamera siap", status())

        live.findViewById<EditText>(R.id.etMessage).setText("Kajian Ba'da Maghrib")
        live.findViewById<CheckBox>(R.id.checkTampilkan).isChecked = true
        live.findViewById<View>(R.id.btnStartLive).performClick()
        // The camera gives a frame each 100 ms of the main looper's clock.
        link.tunggu(stepMs = 100) { status().startsWith("Live di TV") }
        val onTv = link.getDariTv("/v1/live")
        val url = onTv.getString("stream_url")
        // The TV's local API reports live mode and a TCP stream on loopback; the final check
        // reuses that stream's port.
        assertTrue(onTv.getBoolean("live_mode_active") && url.startsWith("tcp://127.0.0.1:"))
        link.tunggu(stepMs = 100) { "Kajian Ba'da Maghrib" in link.teksTv() }
        // The TV's log line shows the stream itself arrived, not just the start request.
        link.tunggu(stepMs = 100) { ShadowLog.getLogsForTag("MasjidTvH264").any { it.msg.startsWith("Stream live diterima") } }

        live.findViewById<EditText>(R.id.etMessage).setText("Shalat Isya berjamaah")
        live.findViewById<View>(R.id.btnUpdateMessage).performClick()
        link.tunggu(stepMs = 100) { "Shalat Isya berjamaah" in link.teksTv() }

        live.findViewById<View>(R.id.btnStopLive).performClick()
        link.tunggu(stepMs = 100) { status() == "Live dihentikan" }
        // After stopping, the TV's local API reports live mode off.
        assertEquals(false, link.getDariTv("/v1/live").getBoolean("live_mode_active"))
        link.tunggu(stepMs = 100) { "Shalat Isya berjamaah" !in link.teksTv() }
        // Connecting to the stream port fails after stopping, so the stream server has closed.
        assertTrue(runCatching { Socket("127.0.0.1", URI(url).port).close() }.isFailure)
    }
}
