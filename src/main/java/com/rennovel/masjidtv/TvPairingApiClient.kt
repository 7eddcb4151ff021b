/*
 * Registers a TV player with a JSON HTTP API and then polls its pairing status. registerDevice
 * posts device details without credentials and returns the player token and activation code.
 * getStatus sends that token as a bearer credential and maps the reply into a state string and an
 * optional mosque profile. Both calls go through requestJson, which joins the path onto apiBaseUrl
 * and throws TvPairingApiException unless the status is 2xx and the body carries success true.
 */
package com.rennovel.masjidtv

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

class TvPairingApiClient(
    private val apiBaseUrl: String
) {
    fun registerDevice(deviceUid: String, deviceName: String, appVersion: String): TvPlayerRegisterResult {
        val response = requestJson(
            method = "POST",
            path = "player/register",
            body = JSONObject().apply {
                put("device_uid", deviceUid)
                put("device_name", deviceName)
                put("app_version", appVersion)
            },
            bearerToken = null
        )
        val player = response.getJSONObject("player")
        val expiresRaw = response.optString("activation_code_expires_at")
        // The ISO-8601 instant is preferred; when it is missing or unparseable, optString yields a
        // string Instant.parse rejects, so expiry falls back to now plus expires_in_seconds
        // (default 600, giving now + 600000 ms).
        val expiresAtMs = try {
            Instant.parse(expiresRaw).toEpochMilli()
        } catch (_: Exception) {
            System.currentTimeMillis() + (response.optLong("expires_in_seconds", 600L) * 1000L)
        }
        return TvPlayerRegisterResult(
            playerId = player.getString("id"),
            playerToken = response.getString("player_token"),
            activationCode = response.getString("activation_code"),
            expiresAtMs = expiresAtMs
        )
    }

    fun getStatus(playerToken: String): TvPlayerStatusResult {
        val response = requestJson(
            method = "GET",
            path = "player/status",
            body = null,
            bearerToken = playerToken
        )
        // The status defaults to PENDING and is uppercased with Locale.ROOT, so the comparisons
        // below do not depend on the device locale.
        var state = response.getJSONObject("player").optString("status", "PENDING").uppercase(Locale.ROOT)
        val pairing = response.optJSONObject("pairing")
        // A pending player whose pairing record says expired is reported as EXPIRED; if there is
        // no pairing object, the player's own state stands.
        if (state == "PENDING" && pairing?.optString("status")?.uppercase(Locale.ROOT) == "EXPIRED") {
            state = "EXPIRED"
        }

        val mosqueJson = response.optJSONObject("mosque")
        val mosque = if (mosqueJson != null) {
            // Missing text fields become empty strings, coordinates stay null when unusable, the
            // logo is made absolute, and profileVersion defaults to 0.
            TvPairingMosque(
                publicId = mosqueJson.optString("public_id"),
                name = mosqueJson.optString("name"),
                address = mosqueJson.optString("address"),
                latitude = mosqueJson.nullableDouble("latitude"),
                longitude = mosqueJson.nullableDouble("longitude"),
                logoUrl = mosqueJson.optString("logo_url").let(::resolveServerUrl),
                profileVersion = mosqueJson.optLong("profile_version", 0L)
            )
        } else {
            null
        }

        return TvPlayerStatusResult(state, mosque)
    }

    /**
     * Yields null instead of throwing when the key is absent, JSON null, or not convertible to a
     * number.
     */
    private fun JSONObject.nullableDouble(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        return try {
            getDouble(key)
        } catch (_: Exception) {
            null
        }
    }

    // Relative paths are resolved against the server root (the API base without a trailing "/api").
    private fun resolveServerUrl(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return trimmed
        if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            return trimmed
        }
        val base = apiBaseUrl.trimEnd('/').let { raw ->
            if (raw.endsWith("/api", ignoreCase = true)) raw.dropLast(4) else raw
        }
        return "$base/${trimmed.trimStart('/')}"
    }

    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        bearerToken: String?
    ): JSONObject {
        val url = "${apiBaseUrl.trimEnd('/')}/${path.trimStart('/')}"
        val connection = URL(url).openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 15000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                // The Authorization header is sent only for a non-blank token, so registration
                // goes out without one.
                if (!bearerToken.isNullOrBlank()) {
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                }
            }

            if (body != null) {
                // doOutput must be set before outputStream is opened; the body is written before
                // responseCode triggers the exchange.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { stream ->
                    stream.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }

            val code = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null, leaving rawBody empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val rawBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty body becomes an empty object, so the success check fails and the error
            // falls back to "http_<code>"; non-JSON text makes JSONObject throw instead.
            val payload = if (rawBody.isBlank()) JSONObject() else JSONObject(rawBody)
            // Even a 2xx reply counts as failure unless success is true.
            if (code !in 200..299 || !payload.optBoolean("success", false)) {
                throw TvPairingApiException(payload.optString("error", "http_$code"), code)
            }
            return payload
        } finally {
            // Disconnect runs after success and after every exception path.
            connection.disconnect()
        }
    }
}
