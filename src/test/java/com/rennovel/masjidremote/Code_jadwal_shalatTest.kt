/*
 * Tests the prayer-schedule screen against a TvRemoteCommandServer running in the same process on
 * the same TvLocalDatabase, so every change made on the remote can be read straight from the TV's
 * database. connectRemote seeds today's times, gives the server a control credential from a player
 * token, starts it, and connects a TvLocalControlClient over loopback with the hash that matches.
 * The screen's replies are posted to the main looper, so waitFor keeps idling it between checks.
 */
package com.rennovel.masjidremote

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidtv.LocalPrayerDay
import com.rennovel.masjidtv.TvLocalDatabase
import com.rennovel.masjidtv.TvRemoteCommandServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class Code_jadwal_shalatTest {
    private val app = RuntimeEnvironment.getApplication()
    private val database = TvLocalDatabase(app)
    /**
     * The player id "player-1" here is the one the discovered TV carries in connectRemote.
     */
    private val tv = TvRemoteCommandServer(app, database, { "player-1" }, {}, {})

    /**
     * Stopping the server after each test lets the next test start one on the same fixed PORT.
     */
    @After fun stopTv() = tv.stop()

    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte; connectRemote nests it twice.
     */
    private fun sha256Hex(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Polls every 10 ms, idling the main looper so posted callbacks run, and throws "timed out"
     * once timeoutMs passes.
     */
    private fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun Code_jadwal_shalat.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** A paired TV with today's times, and a remote that has connected to it with its local-control token. */
    private fun connectRemote(): TvLocalControlClient {
        // Taking the date in Asia/Jakarta instead of the JVM's default zone keeps the key
        // independent of the machine running the test.
        val today = LocalDate.now(ZoneId.of("Asia/Jakarta")).toString()
        database.replacePrayerDays(listOf(LocalPrayerDay(today, dateLabel = "17 Dec 2026", imsak = "04:11", fajr = "04:21",
            sunrise = "05:35", dhuha = "06:05", dhuhr = "11:45", asr = "15:10", maghrib = "17:58", isha = "19:12")))
        val playerToken = "p".repeat(40)
        // The credential is set before start so the server already has it when the client
        // connects.
        tv.syncControlCredential(playerToken)
        tv.start()
        return TvLocalControlClient(app).apply {
            // The client proves the credential as the SHA-256 of the "masjid-tv-local-control-v1|"
            // prefix followed by the SHA-256 of the player token, and connect is expected to
            // succeed with it.
            connect(TvDiscoveredTv("127.0.0.1", TvRemoteCommandServer.PORT, "player-1"),
                sha256Hex("masjid-tv-local-control-v1|" + sha256Hex(playerToken)))
        }
    }

    @Test fun showsTheTvScheduleAndSavesEachChangeOnTheTv() {
        connectRemote()
        SessionManager(app).saveTokens("access", "refresh")

        val screen = Robolectric.buildActivity(Code_jadwal_shalat::class.java).setup().get()
        waitFor { screen.text(R.id.tvTimeFajr) == "04:21" }
        assertEquals(listOf("17 Dec 2026", "04:11", "19:12", "30 menit"),
            listOf(R.id.tvTodayDate, R.id.tvTimeImsak, R.id.tvTimeIsha, R.id.tvIqFajr).map { screen.text(it) })

        // Subuh +2: the remote and the TV's schedule both move by two minutes.
        screen.findViewById<View>(R.id.btnAdjFajrPlus).performClick()
        // Each click moves Subuh by one minute; after the second, 04:21 + 2 gives 04:23 on screen
        // and 2 in the database.
        waitFor { screen.text(R.id.tvAdjFajr) == "1" }
        screen.findViewById<View>(R.id.btnAdjFajrPlus).performClick()
        waitFor { screen.text(R.id.tvTimeFajr) == "04:23" }
        assertEquals(2, database.getPrayerAdjustments().fajr)

        // Maghrib's iqomah starts at 20 minutes, so one click gives 21.
        screen.findViewById<View>(R.id.btnIqMaghribPlus).performClick()
        waitFor { screen.text(R.id.tvIqMaghrib) == "21 menit" }
        assertEquals(21, database.getIqomahSettings().maghrib)

        screen.findViewById<View>(R.id.rbAsrHanafi).performClick()
        // The wait also covers btnSimDhuhr being enabled again before the next click.
        waitFor { database.getPrayerAdjustments().asrMethod == "HANAFI" && screen.findViewById<View>(R.id.btnSimDhuhr).isEnabled }

        screen.findViewById<View>(R.id.btnSimDhuhr).performClick()
        // A non-empty command id means the TV stored the simulation, and an expiry still ahead
        // means it is running.
        waitFor { database.getRuntimeState().prayerTestCommandId.isNotEmpty() && screen.findViewById<View>(R.id.btnSimDhuhr).isEnabled }
        assertEquals("dhuhr", database.getRuntimeState().prayerTestPrayerKey)
        assertTrue(database.getRuntimeState().prayerTestExpiresAtEpochMs > System.currentTimeMillis())

        // With the TV gone, a reload shows the warning once the search on the network gives up.
        tv.stop()
        screen.findViewById<View>(R.id.btnRefreshPrayer).performClick()
        // A longer timeout, because the warning appears only after the network search gives up.
        waitFor(40_000) { screen.findViewById<View>(R.id.tvWarning).visibility == View.VISIBLE }
    }

    @Test fun tvRejectsOffsetsBeyondAnHourAndIqomahBeyondTwoHours() {
        val client = connectRemote()
        // Maps a call that returns to 200 and a LocalHttpException to its status code; other
        // exceptions still fail the test.
        fun status(call: () -> Unit) = try { call(); 200 } catch (error: LocalHttpException) { error.statusCode }

        // Both limits are inclusive: -60 and 60 are accepted, while 61 and -61 are rejected with
        // 422.
        assertEquals(200, status { client.updatePrayerAdjustments(JSONObject().put("fajr", -60).put("isha", 60)) })
        assertEquals(422, status { client.updatePrayerAdjustments(JSONObject().put("dhuhr", 61)) })
        assertEquals(422, status { client.updatePrayerAdjustments(JSONObject().put("asr", -61)) })
        // Iqomah accepts 0 to 120 minutes inclusive; 121 and -1 are rejected.
        assertEquals(200, status { client.updateIqomah(JSONObject().put("fajr", 0).put("isha", 120)) })
        assertEquals(422, status { client.updateIqomah(JSONObject().put("maghrib", 121)) })
        assertEquals(422, status { client.updateIqomah(JSONObject().put("dhuhr", -1)) })
        // A rejected change leaves every value as it was.
        assertEquals(listOf(-60, 0, 0, 60), database.getPrayerAdjustments().let { listOf(it.fajr, it.dhuhr, it.asr, it.isha) })
        // Fajr 0 and isha 120 come from the accepted call; dhuhr 10 and maghrib 20 keep their
        // earlier values.
        assertEquals(listOf(0, 10, 20, 120), database.getIqomahSettings().let { listOf(it.fajr, it.dhuhr, it.maghrib, it.isha) })
    }
}
