/*
 * Result of a cache pass: item counts, applied version, completion flag.
 */
package com.rennovel.masjidtv

internal data class MediaCacheResult(
    val totalItems: Int,
    val readyItems: Int,
    val downloadedItems: Int,
    val playlistVersionApplied: Long,
    val complete: Boolean,
)
