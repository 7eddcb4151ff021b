package com.rennovel.masjidremote.model

/**
 * Every field defaults to null; logo_url may be a server-relative path (see RetrofitClient.absoluteUrl).
 */
data class MosqueProfile(
    val name: String? = null,
    val address: String? = null,
    val province: String? = null,
    val city: String? = null,
    val postal_code: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val whatsapp: String? = null,
    val email: String? = null,
    val logo_url: String? = null
)
