/*
 * Passes selectedTemplatePosition to localTvClient.updateTemplate and returns the JSON it
 * produces.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_tv_player.updateTemplateRemote(): JSONObject {
    return localTvClient.updateTemplate(selectedTemplatePosition)
}
