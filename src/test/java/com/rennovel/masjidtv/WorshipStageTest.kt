/*
 * Checks the display's prayer-stage rules against one fixed board of seven prayer times. It covers
 * which prayer comes next, and when the adzan, the iqomah countdown and a test simulation take the
 * screen. Each call is given an instant built by at().
 */
package com.rennovel.masjidtv

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The stage rules of the display, on a board whose server clock runs with the device's. */
class WorshipStageTest {
    /**
     * Fixes the zone, so each time string names the same instant on any machine.
     */
    private fun at(time: String) = LocalDateTime.parse("2026-03-10T$time").atZone(ZoneId.of("Asia/Jakarta")).toInstant().toEpochMilli()

    /**
     * Equal server and capture instants give the server clock no offset from the device's.
     */
    private val board = TvDisplayData(
        prayers = listOf(
            TvPrayerDisplayItem("fajr", "Subuh", "04:35"), TvPrayerDisplayItem("sunrise", "Syuruq", "05:50"),
            TvPrayerDisplayItem("dhuha", "Dhuha", "06:15"), TvPrayerDisplayItem("dhuhr", "Dzuhur", "12:00"),
            TvPrayerDisplayItem("asr", "Ashar", "15:05"), TvPrayerDisplayItem("maghrib", "Maghrib", "18:05"),
            TvPrayerDisplayItem("isha", "Isya", "19:15")
        ),
        serverEpochMs = at("00:00"),
        serverCapturedAtMs = at("00:00")
    )

    @Test fun nextPrayerIsTheFirstStillToComeElseTomorrowsSubuh() {
        assertEquals("asr", nextPrayerKey(board, at("12:30")))
        // After Isya at 19:15 nothing is left today, so the search wraps to Subuh.
        assertEquals("fajr", nextPrayerKey(board, at("20:00")))
    }

    @Test fun adzanThenIqomahCountdownForThePrayersMinutesThenTheBoard() {
        assertNull(worshipDisplayStateAt(board, at("15:04:59")))
        // Ashar starts at 15:05; 30 s into a three-minute adzan leaves 150 s.
        assertEquals(WorshipDisplayState("ADZAN", "asr", "Ashar", 150), worshipDisplayStateAt(board, at("15:05:30")))
        // The iqomah starts at 15:08 and runs Ashar's 600 s, so one second in 599 remain; by 15:18
        // it is over.
        assertEquals(WorshipDisplayState("IQOMAH", "asr", "Ashar", 599), worshipDisplayStateAt(board, at("15:08:01")))
        assertNull(worshipDisplayStateAt(board, at("15:18:00")))
    }

    @Test fun withTheCountdownOffTheAdzanGoesBackToTheBoard() {
        val noCountdown = board.copy(iqomahCountdownEnabled = false)
        assertEquals("ADZAN", worshipDisplayStateAt(noCountdown, at("15:07:59"))?.stage)
        // Once the adzan's three minutes are past, nothing follows when the countdown is off.
        assertNull(worshipDisplayStateAt(noCountdown, at("15:08:01")))
    }

    @Test fun aSimulationRunsItsPrayersStagesUntilItExpires() {
        // As the local API starts it: Dzuhur's 10 minutes plus 440 s from 15:00, so until 15:17:20.
        val started = at("15:00")
        val simulation = board.copy(prayerTest = TvPrayerTestCommand("cmd-1", "FULL", "dhuhr", startedAtEpochMs = started,
            expiresAtEpochMs = started + (10 * 60 + 440) * 1000L))

        assertEquals(WorshipDisplayState("ADZAN", "dhuhr", "Dzuhur", 170, isTest = true), worshipDisplayStateAt(simulation, at("15:00:10")))
        // The adzan runs from 15:00 to 15:03, then Dzuhur's 600 s iqomah: at 15:06, 180 s are gone
        // and 420 remain.
        assertEquals(WorshipDisplayState("IQOMAH", "dhuhr", "Dzuhur", 420, isTest = true), worshipDisplayStateAt(simulation, at("15:06:00")))
        // Expired, it leaves the screen to Ashar's own countdown.
        assertEquals(WorshipDisplayState("IQOMAH", "asr", "Ashar", 30), worshipDisplayStateAt(simulation, at("15:17:30")))
    }
}
