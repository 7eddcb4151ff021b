package com.rennovel.masjidremote.model

/**
 * Body for creating, updating and deleting a user. Null fields are left out of the JSON, so a
 * delete sends only id and confirm_delete_mosque.
 */
data class UserAccountRequest(
    val id: String? = null,
    val full_name: String? = null,
    val email: String? = null,
    val role: String? = null,
    val confirm_delete_mosque: Boolean? = null
)
