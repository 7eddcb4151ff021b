/*
 * Sync figures; every field defaults to empty or zero, so PlayerSyncSummary() is blank.
 */
package com.rennovel.masjidtv

data class PlayerSyncSummary(
    val serverTime: String = "",
    val mosqueName: String = "",
    val prayerDays: Int = 0,
    val runningTextCount: Int = 0,
    val playlistVersion: Long = 0,
    val playlistItemCount: Int = 0,
    val cacheMaxMb: Long = 0,
    val minFreeMb: Long = 0,
)
