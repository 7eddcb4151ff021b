/*
 * Identifies a mosque by id, code and name, each nullable and null by default.
 */
package com.rennovel.masjidremote.model

data class Mosque(
    val id: String? = null,
    val code: String? = null,
    val name: String? = null
)
