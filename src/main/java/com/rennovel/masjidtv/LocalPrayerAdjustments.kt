package com.rennovel.masjidtv

/**
 * Offsets are minutes added to each prayer time; the defaults match the prayer_adjustments column
 * defaults. copy() keeps updatedAtMs unless given one.
 */
data class LocalPrayerAdjustments(
    val calculationMethod: String = "SINGAPORE",
    val asrMethod: String = "STANDARD",
    val imsakMinutesBeforeFajr: Int = 10,
    val fajr: Int = 0,
    val sunrise: Int = 0,
    val dhuha: Int = 0,
    val dhuhr: Int = 0,
    val asr: Int = 0,
    val maghrib: Int = 0,
    val isha: Int = 0,
    val prayerVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis()
)
