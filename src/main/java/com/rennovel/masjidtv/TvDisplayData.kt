package com.rennovel.masjidtv

/**
 * Every field has a default, so TvDisplayData() builds a complete state before data arrives. Text
 * fields default to empty strings except the mosque name, time zone and layout mode, prayerTest is
 * the only nullable field, and Maghrib's iqomah defaults to 7 minutes.
 */
data class TvDisplayData(
    val mosqueName: String = "Masjid",
    val logoUrl: String = "",
    val addressLine: String = "",
    val phone: String = "",
    val email: String = "",
    val website: String = "",
    val description: String = "",
    val timezone: String = "Asia/Jakarta",
    val layoutMode: String = "CINEMATIC_BOTTOM",
    val prayerDateKey: String = "",
    val hijriDateLabel: String = "",
    val prayers: List<TvPrayerDisplayItem> = emptyList(),
    val imsakTime: String = "",
    val fajrIqomahAfterAdzanMinutes: Int = 10,
    val dhuhrIqomahAfterAdzanMinutes: Int = 10,
    val asrIqomahAfterAdzanMinutes: Int = 10,
    val maghribIqomahAfterAdzanMinutes: Int = 7,
    val ishaIqomahAfterAdzanMinutes: Int = 10,
    val iqomahCountdownEnabled: Boolean = true,
    val liveModeActive: Boolean = false,
    val liveStreamUrl: String = "",
    val liveMessage: String = "",
    val liveMessageVisible: Boolean = false,
    val playlist: List<LocalPlaylistItem> = emptyList(),
    val prayerTest: TvPrayerTestCommand? = null,
    val runningTexts: List<String> = emptyList(),
    val runningTextSpeed: Int = 50,
    val serverEpochMs: Long = 0L,
    val serverCapturedAtMs: Long = 0L
)
