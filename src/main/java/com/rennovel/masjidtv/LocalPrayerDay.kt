/*
 * Holds one day's prayer schedule as text keyed by dateKey, with every unset time defaulting to
 * "--:--".
 */
package com.rennovel.masjidtv

/**
 * updatedAtMs takes the clock at construction, so copy() keeps the old value unless a new one is
 * passed.
 */
data class LocalPrayerDay(
    val dateKey: String,
    val dateLabel: String = "",
    val hijriDateLabel: String = "",
    val timezone: String = "Asia/Jakarta",
    val imsak: String = "--:--",
    val fajr: String = "--:--",
    val sunrise: String = "--:--",
    val dhuha: String = "--:--",
    val dhuhr: String = "--:--",
    val asr: String = "--:--",
    val maghrib: String = "--:--",
    val isha: String = "--:--",
    val prayerVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis()
)
