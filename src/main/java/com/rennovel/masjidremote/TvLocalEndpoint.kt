package com.rennovel.masjidremote

/**
 * The TV's local API address and the control token the cloud issued for it, as saved by
 * TvLocalControlClient after a successful connect.
 */
data class TvLocalEndpoint(
    val host: String,
    val port: Int,
    val playerId: String,
    val controlToken: String,
    val mosquePublicId: String = "",
    val mosqueName: String = ""
)
