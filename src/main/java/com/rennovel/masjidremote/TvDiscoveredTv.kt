/*
 * Host, port and player id, with mosquePublicId and serviceName optional and defaulting to empty.
 */
package com.rennovel.masjidremote

data class TvDiscoveredTv(
    val host: String,
    val port: Int,
    val playerId: String,
    val mosquePublicId: String = "",
    val serviceName: String = ""
)
