/*
 * Describes one mosque directory entry; all eight fields are nullable strings that default to
 * null, so any field left unset stays null.
 */
package com.rennovel.masjidremote.model

data class MosqueDirectoryItem(
    val public_id: String? = null,
    val name: String? = null,
    val address: String? = null,
    val city: String? = null,
    val province: String? = null,
    val whatsapp: String? = null,
    val email: String? = null,
    val logo_url: String? = null
)
