/*
 * Holds registration values as ten nullable strings, one nullable Int, masa_kontrak_bulan, and the
 * Boolean email_terkirim; every property has a default, so any subset can be supplied.
 */
package com.rennovel.masjidremote.model

data class CompanyRegistrationData(
    val nama_perusahaan: String? = null,
    val nama_owner: String? = null,
    val kode_perusahaan: String? = null,
    val username: String? = null,
    val password: String? = null,
    val versi: String? = null,
    val masa_kontrak_bulan: Int? = null,
    val tanggal_mulai: String? = null,
    val tanggal_selesai: String? = null,
    val subscription_status: String? = null,
    val google_email: String? = null,
    val email_terkirim: Boolean = false
)
