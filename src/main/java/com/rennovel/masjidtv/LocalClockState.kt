/*
 * Immutable server-clock snapshot; the defaults are zero epochs, Asia/Jakarta, and the
 * construction time.
 */
package com.rennovel.masjidtv

data class LocalClockState(
    val serverEpochMs: Long = 0L,
    val serverCapturedAtMs: Long = 0L,
    val timezone: String = "Asia/Jakarta",
    val updatedAtMs: Long = System.currentTimeMillis(),
)
