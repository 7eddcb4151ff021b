/*
 * By default success is false, count is 0 and mosques is empty; count is stored on its own, not
 * computed from mosques.
 */
package com.rennovel.masjidremote.model

data class MosqueDirectoryResponse(
    val success: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val query: String? = null,
    val count: Int = 0,
    val mosques: List<MosqueDirectoryItem> = emptyList()
)
