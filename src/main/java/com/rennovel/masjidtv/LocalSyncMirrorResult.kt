/*
 * Reports a sync mirror run: profile readiness, counts of prayer days, running texts and playlist
 * items, and the template.
 */
package com.rennovel.masjidtv

data class LocalSyncMirrorResult(
    val profileReady: Boolean,
    val prayerDays: Int,
    val runningTexts: Int,
    val template: String,
    val playlistItems: Int,
)
