/*
 * Asks localTvClient to discover a TV using this player's pairedPlayerId.
 */
package com.rennovel.masjidremote

internal suspend fun Code_tv_player.discoverPairedTv(): TvDiscoveredTv {
    return localTvClient.discoverTv(pairedPlayerId)
}
