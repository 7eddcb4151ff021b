package com.rennovel.masjidremote.model

import com.google.gson.annotations.SerializedName

/**
 * Login and register share this body. Fields left null are omitted by Gson, so login sends no
 * mosque data and register sends no device name.
 */
data class AuthRequest(
    val email: String? = null,
    val password: String? = null,
    @SerializedName("google_id_token") val idToken: String? = null,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    @SerializedName("mosque_name") val mosqueName: String? = null,
    val whatsapp: String? = null,
    val address: String? = null,
    val city: String? = null,
    val province: String? = null,
    @SerializedName("postal_code") val postalCode: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null
)
