/*
 * Immutable per-area version counters starting at 0L; updatedAtMs defaults to the construction
 * time.
 */
package com.rennovel.masjidtv

data class LocalConfigVersions(
    val profileVersion: Long = 0L,
    val prayerVersion: Long = 0L,
    val runningTextVersion: Long = 0L,
    val templateVersion: Long = 0L,
    val playlistVersion: Long = 0L,
    val configVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
