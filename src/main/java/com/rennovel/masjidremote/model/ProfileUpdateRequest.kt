package com.rennovel.masjidremote.model

/**
 * Every field is non-null: the profile screen validates the form before building the request.
 */
data class ProfileUpdateRequest(
    val name: String,
    val address: String,
    val province: String,
    val city: String,
    val postal_code: String,
    val latitude: Double,
    val longitude: Double,
    val whatsapp: String,
    val email: String
)
