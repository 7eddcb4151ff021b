package com.rennovel.masjidremote.model

/**
 * One user of the mosque as the users endpoint lists it; fields are nullable because the server
 * may leave any of them out.
 */
data class UserAccountItem(
    val id: String? = null,
    val full_name: String? = null,
    val email: String? = null,
    val role: String? = null
)
