/*
 * Every field has a default, so a command can be built without arguments, falling back to dhuhr
 * and NORMAL.
 */
package com.rennovel.masjidtv

data class TvPrayerTestCommand(
  val commandId: String = "",
  val stage: String = "",
  val prayerKey: String = "dhuhr",
  val displayMode: String = "NORMAL",
  val simulateFriday: Boolean = false,
  val startedAtEpochMs: Long = 0L,
  val expiresAtEpochMs: Long = 0L
)
