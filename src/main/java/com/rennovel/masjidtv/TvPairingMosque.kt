/*
 * Mosque profile from a status reply; coordinates may be null and logoUrl blank.
 */
package com.rennovel.masjidtv

data class TvPairingMosque(
    val publicId: String,
    val name: String,
    val address: String,
    val latitude: Double?,
    val longitude: Double?,
    val logoUrl: String,
    val profileVersion: Long
)
