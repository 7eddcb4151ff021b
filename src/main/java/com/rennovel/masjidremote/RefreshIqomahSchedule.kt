/*
 * Fetches the prayer schedule through the client and returns it as raw JSON.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_jadwal_shalat.refreshIqomahSchedule(): JSONObject {
    return client.fetchPrayerSchedule()
}
