package com.rennovel.masjidremote.model

/**
 * Reply of every users call: the current list, and logout_required when the change ended the
 * signed-in user's own session.
 */
data class UserAccountsResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val users: List<UserAccountItem> = emptyList(),
    val logout_required: Boolean? = null
)
