/*
 * Asks the TV client to start live with the stream URL, message and overlay flag, returning its
 * JSON reply.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_live.requestStartLive(streamUrl: String, message: String, overlayEnabled: Boolean): JSONObject {
    return tvClient.startLive(streamUrl, message, overlayEnabled)
}
