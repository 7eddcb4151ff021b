/*
 * Describes one running-text entry with its sort order, speed, start and end strings, and a
 * version.
 */
package com.rennovel.masjidtv

/**
 * isActive defaults to true, so a newly built item is active unless set otherwise.
 */
data class LocalRunningTextItem(
    val id: String,
    val textContent: String,
    val sortOrder: Int,
    val speed: Int = 50,
    val startsAt: String = "",
    val endsAt: String = "",
    val isActive: Boolean = true,
    val runningTextVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis()
)
