// Stand-in for the cloud API's player sync (part of the replacement in CloudApi.kt): a paired TV fetches,
// with its player token, the sections of its data this replacement holds: the mosque profile with its
// version, the revisions and the server time. Sections it does not hold are left out, so the TV keeps
// its own. Not part of the app.
package com.rennovel.stubs

import java.security.MessageDigest
import java.time.Instant

/** The profile version player/status gives too: it changes with the name, the address or the logo. */
private fun profileVersionOf(mosque: StoredMosque): Long =
    listOf(mosque.name, mosque.address, mosque.logo_url).hashCode().toLong() and 0xffffffffL

fun CloudApi.syncRoutes() {
    route("GET", "player/sync") { request ->
        val token = request.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val tokenHash = MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }
        val player = store.players.lastOrNull { token.isNotEmpty() && it.token_hash == tokenHash }
            ?: throw HttpError(401, "player_unauthorized", "Token player tidak valid")
        if (player.status != "ACTIVE") throw HttpError(409, "player_not_active", "TV belum terhubung ke masjid")
        val mosque = store.mosques.first { it.id == player.mosque_id }
        val version = profileVersionOf(mosque)
        jsonReply(200, mapOf(
            "success" to true, "server_time" to Instant.now().toString(),
            "revisions" to mapOf("profile" to version),
            "mosque" to mapOf("public_id" to mosque.id, "name" to mosque.name, "address" to mosque.address,
                "city" to mosque.city, "province" to mosque.province, "latitude" to mosque.latitude,
                "longitude" to mosque.longitude, "logo_url" to mosque.logo_url, "profile_version" to version),
            // Left out (null) when the store holds no playlist for the mosque.
            "playlist" to playlistSection(mosque.id, request),
        ))
    }
}
