/*
 * Holds nama_perusahaan, nama_owner and google_id_token; all three are required, with no defaults.
 */
package com.rennovel.masjidremote.model

data class CompanyRegistrationRequest(
    val nama_perusahaan: String,
    val nama_owner: String,
    val google_id_token: String
)
