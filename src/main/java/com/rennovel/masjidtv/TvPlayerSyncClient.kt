package com.rennovel.masjidtv

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches the cloud's player sync with the player token and mirrors it into the local database, so
 * what the owner changes on the cloud (the mosque's name, address, logo) reaches the display.
 */
class TvPlayerSyncClient(
    private val apiBaseUrl: String,
    private val database: TvLocalDatabase,
    private val repository: TvDataRepository,
    private val logoStorage: TvLogoStorage,
    // The cloud playlist's files are brought into the media cache when given.
    private val mediaStorage: TvMediaStorage? = null
) {
    /** Returns what the sync brought, or null when it failed; a failed sync keeps the TV's data as it is. */
    fun syncPlayer(playerToken: String): LocalSyncMirrorResult? {
        return try {
            val response = fetchPlayerSync(playerToken)
            val result = repository.mirrorPlayerSync(response)
            keepLogoFile()
            mediaStorage?.cachePlaylist(response, database, repository)
            result
        } catch (error: Exception) {
            Log.w(TAG, "Sinkronisasi player gagal", error)
            null
        }
    }

    // The profile keeps the logo as a full URL and its file cached by version, as the status poll keeps it.
    private fun keepLogoFile() {
        val profile = database.getMosqueProfile()
        val logoUrl = logoStorage.normalizeLogoUrl(profile.logoUrl)
        val logoLocalPath = logoStorage.ensureLogo(logoUrl, profile.mosquePublicId, profile.profileVersion, profile.logoLocalPath)
        if (logoUrl != profile.logoUrl || logoLocalPath != profile.logoLocalPath) {
            database.saveMosqueProfile(profile.copy(logoUrl = logoUrl, logoLocalPath = logoLocalPath))
        }
    }

    private fun fetchPlayerSync(playerToken: String): JSONObject {
        val connection = URL("${apiBaseUrl.trimEnd('/')}/player/sync").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $playerToken")
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val payload = JSONObject(stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty().ifBlank { "{}" })
            if (code !in 200..299 || !payload.optBoolean("success", false)) {
                throw TvPairingApiException(payload.optString("error", "http_$code"), code)
            }
            return payload
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "TvPlayerSyncClient"
    }
}
