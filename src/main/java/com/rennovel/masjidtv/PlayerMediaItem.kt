/*
 * Immutable playlist entry: id, type, signed URL, duration, sort order.
 */
package com.rennovel.masjidtv

internal data class PlayerMediaItem(
    val id: String,
    val mediaType: String,
    val signedUrl: String,
    val durationSeconds: Int,
    val sortOrder: Int,
)
