/*
 * Immutable pairing record whose fields all default to an empty string or zero.
 */
package com.rennovel.masjidtv

data class LocalControlState(
    val controlTokenHash: String = "",
    val controlTokenIssuedAtMs: Long = 0L,
    val pairedClientLabel: String = "",
    val pairedAtMs: Long = 0L,
    val lastRemoteSeenAtMs: Long = 0L
)
