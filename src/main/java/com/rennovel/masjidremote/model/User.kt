/*
 * Holds a user's name and role, either of which may be null.
 */
package com.rennovel.masjidremote.model

data class User(
    val full_name: String? = null,
    val role: String? = null
)
