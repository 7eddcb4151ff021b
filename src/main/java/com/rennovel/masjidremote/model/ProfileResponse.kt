package com.rennovel.masjidremote.model

/**
 * Defaults make a reply missing fields read as failure with no profile.
 */
data class ProfileResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val profile: MosqueProfile? = null
)
