/*
 * Groups prayer days with a timezone, two millisecond timestamps and a version.
 */
package com.rennovel.masjidtv

data class TvPrayerScheduleResult(
  val days: List<LocalPrayerDay>,
  val timezone: String,
  val serverEpochMs: Long,
  val capturedAtMs: Long,
  val prayerVersion: Long
)
