/*
 * Sends the TV client a live update with a new message and overlay flag.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_live.updateLiveMessageCall(message: String, overlayEnabled: Boolean): JSONObject {
    // The first argument is always true, and a null current stream URL goes out as an empty
    // string.
    return tvClient.updateLive(
        true,
        currentStreamUrl().orEmpty(),
        message,
        overlayEnabled
    )
}
