/*
 * Forwards a prepared iqomah body to the client and returns the reply unchanged.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_jadwal_shalat.updateIqomahResponse(body: JSONObject): JSONObject {
    return client.updateIqomah(body)
}
