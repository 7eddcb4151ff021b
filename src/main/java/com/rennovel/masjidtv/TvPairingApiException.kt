/*
 * Failure carrying the server's error string, or "http_<code>", plus the HTTP status.
 */
package com.rennovel.masjidtv

class TvPairingApiException(
    val errorCode: String,
    val httpCode: Int
) : Exception(errorCode)
