package com.rennovel.masjidtv

/**
 * One playable file of the local playlist, in the order the player shows them.
 */
data class LocalPlaylistItem(
    val id: String,
    val mediaType: String,
    val localPath: String,
    val durationSeconds: Int,
    val sortOrder: Int
)
