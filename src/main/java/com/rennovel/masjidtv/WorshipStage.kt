package com.rennovel.masjidtv

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

// The stages a prayer takes the display through; between them the board shows.
const val WORSHIP_STAGE_ADZAN = "ADZAN"
const val WORSHIP_STAGE_IQOMAH = "IQOMAH"

// How long the adzan screen stays before the iqomah countdown begins.
const val ADZAN_STAGE_SECONDS = 180L

/** The server's time now: the clock last read from the server plus what the device counted since. */
fun displayNowMs(display: TvDisplayData, deviceNowMs: Long): Long {
    if (display.serverEpochMs <= 0L) return deviceNowMs
    return display.serverEpochMs + (deviceNowMs - display.serverCapturedAtMs).coerceAtLeast(0L)
}

/** The mosque's time zone; an invalid zone id falls back to Asia/Jakarta, as the repository does. */
fun displayZone(display: TvDisplayData): ZoneId =
    runCatching { ZoneId.of(display.timezone) }.getOrElse { ZoneId.of("Asia/Jakarta") }

// Board times are "HH:mm"; "--:--" and anything else unreadable has no time.
private fun prayerTimeOf(item: TvPrayerDisplayItem): LocalTime? = runCatching { LocalTime.parse(item.time) }.getOrNull()

/**
 * The board's next prayer: the first whose time today is still to come, else the first of the board
 * (tomorrow's Subuh).
 */
fun nextPrayerKey(display: TvDisplayData, nowMs: Long): String? {
    val now = Instant.ofEpochMilli(nowMs).atZone(displayZone(display)).toLocalTime()
    val timed = display.prayers.filter { prayerTimeOf(it) != null }
    return (timed.firstOrNull { prayerTimeOf(it)?.isAfter(now) == true } ?: timed.firstOrNull())?.key
}

/**
 * What takes the screen at deviceNowMs: the stage of a running simulation from the remote, else the
 * stage of a prayer whose time has come today, else null for the board. A simulation counts on the
 * device clock, as the local API stamped it, and lasts until it expires.
 */
fun worshipDisplayStateAt(display: TvDisplayData, deviceNowMs: Long): WorshipDisplayState? {
    val test = display.prayerTest
    if (test != null && deviceNowMs >= test.startedAtEpochMs && deviceNowMs < test.expiresAtEpochMs) {
        val label = display.prayers.firstOrNull { it.key == test.prayerKey }?.label ?: test.prayerKey
        return stageOf(display, test.prayerKey, label, deviceNowMs - test.startedAtEpochMs, isTest = true)
    }
    val zone = displayZone(display)
    val nowMs = displayNowMs(display, deviceNowMs)
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    for (prayer in display.prayers) {
        // Syuruq and Dhuha have no adzan.
        if (iqomahMinutesOf(display, prayer.key) == null) continue
        val time = prayerTimeOf(prayer) ?: continue
        val elapsedMs = nowMs - today.atTime(time).atZone(zone).toInstant().toEpochMilli()
        if (elapsedMs < 0L) continue
        stageOf(display, prayer.key, prayer.label, elapsedMs, isTest = false)?.let { return it }
    }
    return null
}

private fun iqomahMinutesOf(display: TvDisplayData, prayerKey: String): Int? = when (prayerKey) {
    "fajr" -> display.fajrIqomahAfterAdzanMinutes
    "dhuhr" -> display.dhuhrIqomahAfterAdzanMinutes
    "asr" -> display.asrIqomahAfterAdzanMinutes
    "maghrib" -> display.maghribIqomahAfterAdzanMinutes
    "isha" -> display.ishaIqomahAfterAdzanMinutes
    else -> null
}

// The adzan first, then the iqomah countdown for the prayer's minutes unless the countdown is off.
private fun stageOf(display: TvDisplayData, prayerKey: String, label: String, elapsedMs: Long, isTest: Boolean): WorshipDisplayState? {
    val adzanMs = ADZAN_STAGE_SECONDS * 1000L
    val iqomahMs = if (display.iqomahCountdownEnabled) (iqomahMinutesOf(display, prayerKey) ?: 0) * 60_000L else 0L
    return when {
        elapsedMs < adzanMs ->
            WorshipDisplayState(WORSHIP_STAGE_ADZAN, prayerKey, label, (adzanMs - elapsedMs + 999L) / 1000L, isTest)
        elapsedMs < adzanMs + iqomahMs ->
            WorshipDisplayState(WORSHIP_STAGE_IQOMAH, prayerKey, label, (adzanMs + iqomahMs - elapsedMs + 999L) / 1000L, isTest)
        else -> null
    }
}
