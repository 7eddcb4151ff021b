/*
 * Registration result: player id, bearer token, activation code and expiry in epoch milliseconds.
 */
package com.rennovel.masjidtv

data class TvPlayerRegisterResult(
    val playerId: String,
    val playerToken: String,
    val activationCode: String,
    val expiresAtMs: Long
)
