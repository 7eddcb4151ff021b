/*
 * Immutable description of one locally stored media file, with its ordering, dimensions, checksum
 * and playlist version.
 */
package com.rennovel.masjidtv

/**
 * Only id, mediaType and localPath must be supplied; durationSeconds defaults to 15.
 */
data class LocalMediaItem(
    val id: String,
    val name: String = "",
    val mediaType: String,
    val mimeType: String = "",
    val originalFilename: String = "",
    val localPath: String,
    val sizeBytes: Long = 0L,
    val durationSeconds: Int = 15,
    val sortOrder: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val checksumSha256: String = "",
    val isActive: Boolean = true,
    val playlistVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis()
)
