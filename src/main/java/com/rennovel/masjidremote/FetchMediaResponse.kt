/*
 * Ensures the local TV connection first, then fetches media from the client as a JSONObject.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_media.fetchMediaResponse(): JSONObject {
    ensureLocalTvConnection()
    return client.fetchMedia()
}
