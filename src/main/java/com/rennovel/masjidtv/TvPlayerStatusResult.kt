/*
 * Uppercased pairing state, such as PENDING or EXPIRED, with the mosque when the reply includes
 * one.
 */
package com.rennovel.masjidtv

data class TvPlayerStatusResult(
    val state: String,
    val mosque: TvPairingMosque?
)
