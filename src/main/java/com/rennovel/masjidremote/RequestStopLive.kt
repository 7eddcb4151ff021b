/*
 * Asks the TV client to stop live and returns its JSON reply.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_live.requestStopLive(): JSONObject {
    return tvClient.stopLive()
}
