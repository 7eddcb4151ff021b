/*
 * Tests the TV's seven-day prayer schedule fetch against a local PrayerTimesApi stub. The first
 * test uses a real TvDisplayActivity that registers and is paired; the others call
 * TvPrayerScheduleClient directly. pointAt writes a local address into a system property keyed by
 * the prayer-times host. The last test re-points it at a proxy that forwards every request to the
 * stub except February's, which it answers with an empty list. Expected times come from the adhan
 * library itself, and both servers are stopped after each test.
 */
package com.rennovel.masjidtv

import com.batoulapps.adhan.CalculationParameters
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.rennovel.masjidremote.TestCloud
import com.rennovel.stubs.LocalHttpServer
import com.rennovel.stubs.PrayerTimesApi
import com.rennovel.stubs.jsonReply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class TvPrayerScheduleClientTest {
    /**
     * Started at construction, so it is already listening before init points the property at its
     * port.
     */
    private val prayerTimes = PrayerTimesApi().start()
    private var proxy: LocalHttpServer? = null

    init { pointAt(prayerTimes.port) }

    private fun pointAt(port: Int) = System.setProperty("masjid.server.api.aladhan.com", "http://127.0.0.1:$port")

    @After fun stop() {
        prayerTimes.stop()
        proxy?.stop()
    }

    /** Bandung; the package's own KEMENAG calculation (Fajr 20, Isha 18) for a date, in the mosque's zone. */
    private fun expectedFajrAndIsha(date: LocalDate): List<String> {
        // The parameters set fajr and isha twilight angles of 20 and 18 degrees; times are printed
        // as HH:mm in the mosque's zone so they compare directly with the stored strings.
        val times = PrayerTimes(Coordinates(-6.9175, 107.6191), DateComponents(date.year, date.monthValue, date.dayOfMonth), CalculationParameters(20.0, 18.0))
        val format = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Asia/Jakarta"))
        return listOf(format.format(times.fajr.toInstant()), format.format(times.isha.toInstant()))
    }

    /** The TV pairs and fetches on its own thread; the main looper is left alone (the display animates). */
    private fun waitFor(condition: () -> Boolean) {
        // Polls every 50 ms for up to 30 seconds, then fails through check with an
        // IllegalStateException.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test fun pairedTvKeepsSevenDaysOfItsMosquesPrayerTimes() {
        val cloud = TestCloud.api
        val owner = TestCloud.masjidBaru("OWNER").single()
        cloud.mosqueOf(owner).apply { latitude = -6.9175; longitude = 107.6191 }
        val tv = Robolectric.buildActivity(TvDisplayActivity::class.java).setup()
        try {
            // The owner pairs the TV that has just registered.
            waitFor { cloud.store.players.isNotEmpty() }
            // Giving the newest registered player the owner's mosque and ACTIVE status is what
            // pairs the TV in this test.
            cloud.store.players.last().apply { mosque_id = owner.mosque_id; status = "ACTIVE" }
            // A second database object over the same application reads what the TV's own thread
            // stored.
            val database = TvLocalDatabase(RuntimeEnvironment.getApplication())
            waitFor { database.getPrayerDays().size == 7 }

            val today = database.getPrayerDays().first()
            assertEquals(LocalDate.now().toString(), today.dateKey)
            assertEquals(expectedFajrAndIsha(LocalDate.now()), listOf(today.fajr, today.isha))
            // The Hijri label must be two digits, a month of letters and spaces, four digits, then
            // H.
            assertTrue(today.hijriDateLabel, today.hijriDateLabel.matches(Regex("\\d{2} [A-Za-z ]+ \\d{4} H")))
            assertEquals("Asia/Jakarta", database.getClockState().timezone)
            assertTrue(database.getClockState().serverEpochMs > 0)
        } finally {
            // Tearing the activity down in finally leaves no TV running for the next test, even
            // after a failed assertion.
            tv.pause().stop().destroy()
        }
    }

    @Test fun weekAcrossTwoMonthsTakesDaysFromBoth() {
        // A week starting on the 28th of a 31-day month takes four days from that month and three
        // from the next, so both months' calendars must be fetched.
        val result = TvPrayerScheduleClient().fetchSevenDays(-6.9175, 107.6191, LocalDate.of(2026, 1, 28))

        assertEquals((28..31).map { "2026-01-%02d".format(it) } + (1..3).map { "2026-02-%02d".format(it) }, result.days.map { it.dateKey })
        val february = result.days.last()
        assertEquals(expectedFajrAndIsha(LocalDate.of(2026, 2, 3)), listOf(february.fajr, february.isha))
        assertEquals("Asia/Jakarta", result.timezone)
        // The version is the start date's digits in yyyyMMdd form.
        assertEquals(20260128L, result.prayerVersion)
    }

    @Test fun oneMissingDayFailsTheWholeWeek() {
        // Passes the replacement's January on, but February comes back without its days.
        proxy = LocalHttpServer(0).apply {
            route("GET", "/v1/calendar/*") { request ->
                if (request.path.endsWith("/2")) return@route jsonReply(200, mapOf("code" to 200, "data" to emptyList<Any>()))
                val query = request.query.entries.joinToString("&") { "${it.key}=${it.value}" }
                // Every other request is rebuilt with the same path and query on the stub, and the
                // stub's body is passed back as JSON.
                jsonReply(200, com.google.gson.JsonParser.parseString(URL("http://127.0.0.1:${prayerTimes.port}${request.path}?$query").readText()))
            }
        }.start()
        pointAt(proxy!!.port)

        val error = assertThrows(IllegalStateException::class.java) {
            TvPrayerScheduleClient().fetchSevenDays(-6.9175, 107.6191, LocalDate.of(2026, 1, 28))
        }
        // One empty month is enough for the whole call to throw this message instead of returning
        // fewer than seven days.
        assertEquals("prayer_schedule_incomplete", error.message)
    }
}
