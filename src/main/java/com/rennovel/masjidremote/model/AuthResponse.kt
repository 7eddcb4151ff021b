/*
 * Carries the result of an authentication call: success flag, message or error with a fields list,
 * access and refresh tokens with expiry values, session id, activation state, and user and mosque
 * values; only success defaults to a non-null value, false.
 */
package com.rennovel.masjidremote.model

data class AuthResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val fields: List<String>? = null,
    val access_token: String? = null,
    val refresh_token: String? = null,
    val token_type: String? = null,
    val expires_in: Long? = null,
    val expires_at: String? = null,
    val refresh_expires_at: String? = null,
    val session_id: String? = null,
    val activation_required: Boolean? = null,
    val activation_email_sent: Boolean? = null,
    val activation_expires_at: String? = null,
    val login_ready: Boolean? = null,
    val user: User? = null,
    val mosque: Mosque? = null
)
