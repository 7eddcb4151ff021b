/*
 * Every field has a default, so an empty instance has success false and null message and data.
 */
package com.rennovel.masjidremote.model

data class CompanyRegistrationResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: CompanyRegistrationData? = null
)
