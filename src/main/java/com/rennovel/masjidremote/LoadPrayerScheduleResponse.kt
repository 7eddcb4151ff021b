/*
 * Suspends while the shared client fetches the prayer schedule as JSON.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_jadwal_shalat.loadPrayerScheduleResponse(): JSONObject {
    return client.fetchPrayerSchedule()
}
