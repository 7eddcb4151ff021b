package com.rennovel.masjidtv

/**
 * Coordinates stay null when unknown, so a missing location is not read as 0.0. updatedAtMs is
 * stamped at construction; copy() keeps the old stamp unless given one.
 */
data class LocalMosqueProfile(
    val mosquePublicId: String = "",
    val name: String = "",
    val address: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val logoUrl: String = "",
    val logoLocalPath: String = "",
    val profileVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis()
)
