/*
 * Passes the JSON from localTvClient.fetchStatus straight back to the caller.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_tv_player.fetchSavedStatus(): JSONObject {
    return localTvClient.fetchStatus()
}
