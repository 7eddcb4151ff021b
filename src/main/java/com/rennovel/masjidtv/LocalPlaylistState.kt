package com.rennovel.masjidtv

/**
 * Every field has a default, so LocalPlaylistState() describes an empty, incomplete playlist.
 */
data class LocalPlaylistState(
    val playlistId: String = "",
    val playlistName: String = "",
    val playlistVersion: Long = 0L,
    val complete: Boolean = false,
    val updatedAtMs: Long = System.currentTimeMillis()
)
