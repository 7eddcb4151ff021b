/*
 * Delegates connecting to a discovered TV, with a control token, to localTvClient.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_tv_player.connectTv(
    discoveredTv: TvDiscoveredTv,
    controlToken: String,
): JSONObject {
    return localTvClient.connect(discoveredTv, controlToken)
}
