/*
 * Asks the client to start a prayer simulation for the given key and returns its JSON reply.
 */
package com.rennovel.masjidremote

import org.json.JSONObject

internal suspend fun Code_jadwal_shalat.startSimulationResponse(prayerKey: String): JSONObject {
    return client.startPrayerSimulation(prayerKey)
}
