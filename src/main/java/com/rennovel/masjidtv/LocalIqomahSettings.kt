/*
 * Immutable per-prayer integer settings, plus a countdown flag and version; updatedAtMs defaults
 * to the clock time at construction.
 */
package com.rennovel.masjidtv

data class LocalIqomahSettings(
    val fajr: Int = 30,
    val dhuhr: Int = 10,
    val asr: Int = 10,
    val maghrib: Int = 20,
    val isha: Int = 10,
    val countdownEnabled: Boolean = true,
    val prayerVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis()
)
