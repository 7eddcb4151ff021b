/*
 * Holds a single running-text speed, defaulting to 50, with its version and update time.
 */
package com.rennovel.masjidtv

data class LocalRunningTextSettings(
    val speed: Int = 50,
    val runningTextVersion: Long = 0L,
    val updatedAtMs: Long = System.currentTimeMillis()
)
