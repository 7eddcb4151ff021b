/*
 * Holds stage and prayer labels; remaining seconds default to zero, test flag to false.
 */
package com.rennovel.masjidtv

data class WorshipDisplayState(
  val stage: String,
  val prayerKey: String,
  val prayerLabel: String,
  val remainingSeconds: Long = 0,
  val isTest: Boolean = false
)
