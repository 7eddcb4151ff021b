// Stand-in for the cloud API's TV player endpoints (part of the replacement in CloudApi.kt): a TV
// registers and gets a 6-digit activation code, an OWNER pairs it to the mosque with that code, the
// remote asks for the TV's local-control token, lists and revokes paired TVs. Not part of the app.
package com.rennovel.stubs

import java.security.MessageDigest
import java.time.Instant

data class StoredPlayer(
    val id: String = "", val token_hash: String = "", val device_uid: String = "", val device_name: String = "",
    val app_version: String = "", val activation_code: String = "", val activation_expires_at: Long = 0,
    var status: String = "PENDING", var mosque_id: String? = null, var paired_at: Long = 0,
)

/** How long an activation code stays valid; -Dstubs.activation.seconds=... shortens it for a try. */
private val activationSeconds get() = System.getProperty("stubs.activation.seconds")?.toLongOrNull() ?: 600L

private fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

/** The token the TV's local API accepts for this player: derived from its player token as the TV derives it. */
fun localControlToken(player: StoredPlayer): String = sha256Hex("masjid-tv-local-control-v1|" + player.token_hash)

fun CloudApi.playerRoutes() {
    fun playerOf(request: HttpRequest): StoredPlayer {
        val token = request.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        return store.players.lastOrNull { token.isNotEmpty() && it.token_hash == sha256Hex(token) }
            ?: throw HttpError(401, "player_unauthorized", "Token player tidak valid")
    }

    /** A player of the user's own mosque, by the player_id in the body. */
    fun mosquePlayer(request: HttpRequest, user: StoredUser): StoredPlayer {
        val playerId = request.json().string("player_id").orEmpty()
        return store.players.firstOrNull { it.id == playerId && it.mosque_id == user.mosque_id }
            ?: throw HttpError(404, "player_not_in_mosque", "TV tidak terdaftar pada masjid ini")
    }

    fun playerReply(player: StoredPlayer) = mapOf("id" to player.id, "device_name" to player.device_name,
        "app_version" to player.app_version, "status" to player.status, "paired_at" to Instant.ofEpochMilli(player.paired_at).toString())

    route("POST", "player/register") { request ->
        val body = request.json()
        val token = CloudApi.newToken()
        var code: String
        do { code = "%06d".format((0..999_999).random()) } while (store.players.any { it.activation_code == code })
        val player = StoredPlayer(id = CloudApi.newId("ply"), token_hash = sha256Hex(token),
            device_uid = body.string("device_uid").orEmpty(), device_name = body.string("device_name").orEmpty(),
            app_version = body.string("app_version").orEmpty(), activation_code = code,
            activation_expires_at = System.currentTimeMillis() + activationSeconds * 1000)
        store.players += player
        save()
        jsonReply(201, mapOf("success" to true, "player" to playerReply(player), "player_token" to token,
            "activation_code" to code, "expires_in_seconds" to activationSeconds,
            "activation_code_expires_at" to Instant.ofEpochMilli(player.activation_expires_at).toString()))
    }

    route("GET", "player/status") { request ->
        val player = playerOf(request)
        val expired = player.status == "PENDING" && player.activation_expires_at < System.currentTimeMillis()
        val mosque = player.mosque_id?.takeIf { player.status == "ACTIVE" }?.let { id -> store.mosques.first { it.id == id } }
        jsonReply(200, mapOf("success" to true, "player" to playerReply(player),
            "pairing" to mapOf("status" to if (expired) "EXPIRED" else player.status,
                "expires_at" to Instant.ofEpochMilli(player.activation_expires_at).toString()),
            "mosque" to mosque?.let {
                mapOf("public_id" to it.id, "name" to it.name, "address" to it.address, "city" to it.city,
                    "province" to it.province, "latitude" to it.latitude, "longitude" to it.longitude,
                    "logo_url" to it.logo_url, "profile_version" to (listOf(it.name, it.address, it.logo_url).hashCode().toLong() and 0xffffffffL))
            }))
    }

    route("POST", "player/activate") { request ->
        val user = requireUser(request)
        if (user.role != "OWNER") throw HttpError(403, "pairing_owner_only", "Hanya Owner yang dapat melakukan pairing TV")
        val code = request.json().string("activation_code").orEmpty().trim()
        val player = store.players.firstOrNull { it.activation_code == code && code.isNotEmpty() }
            ?: throw HttpError(404, "activation_code_not_found", "Kode pairing tidak ditemukan")
        if (player.status != "PENDING") throw HttpError(409, "activation_code_not_pending", "Kode pairing sudah pernah digunakan")
        if (player.activation_expires_at < System.currentTimeMillis()) throw HttpError(410, "activation_code_expired", "Kode pairing sudah kedaluwarsa")
        player.status = "ACTIVE"
        player.mosque_id = user.mosque_id
        player.paired_at = System.currentTimeMillis()
        save()
        jsonReply(200, mapOf("success" to true, "message" to "TV berhasil dihubungkan", "player" to playerReply(player)))
    }

    route("POST", "player/local-control") { request ->
        val player = mosquePlayer(request, requireUser(request))
        if (player.status != "ACTIVE") throw HttpError(409, "player_not_active", "TV sudah tidak aktif")
        jsonReply(200, mapOf("success" to true, "player_id" to player.id, "local_control_token" to localControlToken(player)))
    }

    route("GET", "player/paired") { request ->
        val user = requireUser(request)
        jsonReply(200, mapOf("success" to true,
            "players" to store.players.filter { it.mosque_id == user.mosque_id && it.status == "ACTIVE" }.map(::playerReply)))
    }

    route("POST", "player/revoke") { request ->
        val user = requireUser(request)
        if (user.role != "OWNER") throw HttpError(403, "revoke_owner_only", "Hanya Owner yang dapat menghapus pairing TV")
        val player = mosquePlayer(request, user)
        if (player.status != "ACTIVE") throw HttpError(409, "player_not_active", "TV sudah tidak aktif")
        player.status = "REVOKED"
        save()
        jsonReply(200, mapOf("success" to true, "message" to "Pairing TV dihapus"))
    }
}
