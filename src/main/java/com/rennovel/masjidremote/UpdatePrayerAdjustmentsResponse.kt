/*
 * Forwards a prepared adjustments body to the client and returns the reply unchanged.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_jadwal_shalat.updatePrayerAdjustmentsResponse(body: JSONObject): JSONObject {
    return client.updatePrayerAdjustments(body)
}
