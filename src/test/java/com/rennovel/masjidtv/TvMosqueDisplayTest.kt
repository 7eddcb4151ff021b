/*
 * Seeds the TV's local database with a mosque, one prayer day and a server clock. Most cases then
 * compose TvMosqueDisplay from repository.buildTvDisplayDataFromLocal() in the launcher activity;
 * the marquee case reads that display data directly. pairedTv is the shared setup, and the marquee
 * case adds running texts on top of it. The last case fills the database through
 * TvPlayerSyncClient from the TestCloud stub instead. The qualifiers give every case a landscape
 * 960x540 dp screen.
 */
package com.rennovel.masjidtv

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import com.rennovel.masjidremote.TestCloud
import com.rennovel.stubs.StoredPlayer
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class TvMosqueDisplayTest {
    // Each case composes its display afresh, in place of the launcher's content in an activity of its own.
    @get:Rule val compose = createAndroidComposeRule<SelectorActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private val database = TvLocalDatabase(app)
    private val repository = TvDataRepository(database)

    /** A paired TV's data: its mosque, today's times and a server clock at 12:30 of that day. */
    private fun pairedTv() {
        database.saveMosqueProfile(LocalMosqueProfile("msq_1", "Masjid Al-Ikhlas", "Jl. Merdeka 1, Bandung", -6.9, 107.6))
        database.replacePrayerDays(listOf(LocalPrayerDay("2026-03-10", hijriDateLabel = "20 Ramadhan 1447 H", fajr = "04:35",
            sunrise = "05:50", dhuha = "06:15", dhuhr = "12:00", asr = "15:05", maghrib = "18:05", isha = "19:15")))
        val serverTime = LocalDateTime.parse("2026-03-10T12:30").atZone(ZoneId.of("Asia/Jakarta")).toInstant().toEpochMilli()
        // Storing the server's epoch next to the device's current time pins the display clock to
        // 12:30 in that zone at the moment of saving.
        database.saveClockState(LocalClockState(serverTime, System.currentTimeMillis(), "Asia/Jakarta"))
    }

    @Test fun displayFromTheLocalDatabaseShowsTheMosqueTheTimesAndTheNextPrayer() {
        pairedTv()
        compose.activity.setContent { TvMosqueDisplay(repository.buildTvDisplayDataFromLocal()) }

        compose.onNodeWithTag("CINEMATIC_BOTTOM").assertExists()
        // 04:25 is not among the saved times; it lies ten minutes before the saved fajr of 04:35.
        for (text in listOf("Masjid Al-Ikhlas", "Jl. Merdeka 1, Bandung", "Selasa, 10 Maret 2026", "20 Ramadhan 1447 H",
            "04:25", "04:35", "05:50", "06:15", "12:00", "15:05", "18:05", "19:15")) {
            compose.onNodeWithText(text).assertExists()
        }
        // Matching only "12:3" lets the clock move on by up to nine minutes while the test runs.
        compose.onNodeWithText("12:3", substring = true).assertExists()
        // At 12:30 dhuhr at 12:00 is past and asr at 15:05 is next, so the selected node must read
        // Ashar.
        compose.onNode(isSelected()).assert(hasText("Ashar"))
    }

    @Test fun templateTwoShowsTheClassicLayout() {
        pairedTv()
        // Template "2" switches the layout, shown by the CLASSIC_RIGHT tag in place of
        // CINEMATIC_BOTTOM, while the next-prayer choice stays the same.
        database.saveTemplateSettings(LocalTemplateSettings("2"))
        compose.activity.setContent { TvMosqueDisplay(repository.buildTvDisplayDataFromLocal()) }

        compose.onNodeWithTag("CLASSIC_RIGHT").assertExists()
        compose.onNode(isSelected()).assert(hasText("Ashar"))
    }

    @Test fun marqueeShowsTheTextsActiveAtTheMosquesTimeOfDayAtTheirSpeed() {
        pairedTv()
        // As the remote schedules them: daily windows in HH:mm, here read at 12:30.
        database.replaceRunningTexts(LocalRunningTextSettings(speed = 100), listOf(
            LocalRunningTextItem("1", "Selamat datang", 0),
            LocalRunningTextItem("2", "Kajian ba'da Dzuhur", 1, startsAt = "12:15", endsAt = "13:00"),
            LocalRunningTextItem("3", "Kajian Subuh", 2, startsAt = "04:30", endsAt = "06:00"),
            LocalRunningTextItem("4", "Tarhim", 3, startsAt = "22:00", endsAt = "03:00"),
            LocalRunningTextItem("5", "Dimatikan", 4, isActive = false)
        ))

        // At 12:30 item 1 has no window and counts. Item 2's window of 12:15 to 13:00 covers the
        // time, but item 3's morning window does not. Item 4's window wraps past midnight from
        // 22:00 to 03:00 and so excludes midday, and item 5 is switched off. The result follows
        // the items' third argument.
        val display = repository.buildTvDisplayDataFromLocal()

        assertEquals(listOf("Selamat datang", "Kajian ba'da Dzuhur"), display.runningTexts)
        assertEquals(100, display.runningTextSpeed)
    }

    @Test fun mosqueRenamedOnTheCloudReachesTheTvAtItsNextSync() {
        val owner = TestCloud.masjidBaru("OWNER").single()
        val mosque = TestCloud.api.mosqueOf(owner).apply { address = "Jl. Asia Afrika 8"; latitude = -6.92; longitude = 107.6 }
        val playerToken = "t".repeat(40)
        // The cloud stub stores only the hex SHA-256 of the player token, so the TV presents the
        // raw token and is matched as an active player of the owner's mosque.
        val tokenHash = MessageDigest.getInstance("SHA-256").digest(playerToken.toByteArray()).joinToString("") { "%02x".format(it) }
        TestCloud.api.store.players += StoredPlayer(id = "ply_sync", token_hash = tokenHash, status = "ACTIVE", mosque_id = owner.mosque_id)
        val apiBaseUrl = ServerUrls.of("https://remote-host.example/api")
        val sync = TvPlayerSyncClient(apiBaseUrl, database, repository, TvLogoStorage(app, apiBaseUrl))
        // The first sync stores the original profile; renaming afterwards shows that the second
        // sync replaces what the TV already holds.
        sync.syncPlayer(playerToken)

        mosque.name = "Masjid Raya Al-Ikhlas"
        val result = sync.syncPlayer(playerToken)!!

        val display = repository.buildTvDisplayDataFromLocal()
        assertTrue(result.profileReady)
        assertEquals("Masjid Raya Al-Ikhlas", display.mosqueName)
        // The expected line is the cloud address followed by a city and province that the test
        // never set itself.
        assertEquals("Jl. Asia Afrika 8, Bandung, Jawa Barat", display.addressLine)
        // The logo must exist as a file on the device after sync, and its path serves as the
        // failure message.
        assertTrue(display.logoUrl, File(display.logoUrl).isFile)
    }
}
