/*
 * Holds prayer test run state, defaulting to the dhuhr prayer key, NORMAL display mode and zero
 * start and expiry times.
 */
package com.rennovel.masjidtv

/**
 * updatedAtMs takes the wall clock when an instance is built, but copy keeps the old value unless
 * one is passed.
 */
data class LocalRuntimeState(
    val prayerTestCommandId: String = "",
    val prayerTestStage: String = "",
    val prayerTestPrayerKey: String = "dhuhr",
    val prayerTestDisplayMode: String = "NORMAL",
    val prayerTestSimulateFriday: Boolean = false,
    val prayerTestStartedAtEpochMs: Long = 0L,
    val prayerTestExpiresAtEpochMs: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
