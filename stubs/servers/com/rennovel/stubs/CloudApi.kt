// Stand-in for the cloud API (RetrofitClient.BASE_URL, https://remote-host.example/api/): a small working
// replacement under /api/ that keeps its mosques, users and sessions in a JSON file. Not part of the app.
// It cannot check Google's signature: it reads the email from the ID token's unsigned payload.
package com.rennovel.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.URLConnection
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64

data class StoredMosque(
    val id: String = "", val code: String = "", var name: String = "", var address: String = "",
    var province: String = "", var city: String = "", var postal_code: String = "",
    var latitude: Double = 0.0, var longitude: Double = 0.0, var whatsapp: String = "", var email: String = "",
    var logo_url: String? = null, var active: Boolean = true,
)

data class StoredUser(
    val id: String = "", val mosque_id: String = "", var email: String = "", var full_name: String = "",
    var role: String = "USER", var active: Boolean = true,
)

data class StoredSession(
    val id: String = "", val user_id: String = "", var access_token: String = "", var refresh_token: String = "",
    var access_expires_at: Long = 0, var refresh_expires_at: Long = 0, var revoked: Boolean = false,
)

/** Everything the replacement keeps; other files add their own lists here. */
class CloudStore(
    val mosques: MutableList<StoredMosque> = mutableListOf(),
    val users: MutableList<StoredUser> = mutableListOf(),
    val sessions: MutableList<StoredSession> = mutableListOf(),
    val players: MutableList<StoredPlayer> = mutableListOf(),
    val playlists: MutableList<StoredPlaylist> = mutableListOf(),
)

/**
 * Other files add their endpoints as `fun CloudApi.xxxRoutes()` extensions, called from init, with
 * [route], [requireUser], [mosqueOf], [store] and [save].
 */
class CloudApi(private val storeFile: File, port: Int = 0, private val accessTtlSeconds: Long = 3600) {
    private val server = LocalHttpServer(port)
    val store: CloudStore = if (storeFile.length() > 0) gson.fromJson(storeFile.readText(), CloudStore::class.java) else CloudStore()
    /** Uploaded files (logos), served at the server root as "uploads/...". */
    val filesDir = File(storeFile.absoluteFile.parentFile, storeFile.nameWithoutExtension + "-files")
    val port: Int get() = server.port

    init {
        authRoutes()
        profileRoutes()
        usersRoutes()
        playerRoutes()
        syncRoutes()
        server.route("GET", "/uploads/*") { request ->
            val file = File(filesDir, request.path.removePrefix("/"))
            if (".." in request.path || !file.isFile) throw HttpError(404, "not_found", "No file ${request.path}")
            HttpReply(200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop()

    /** A route under /api/, e.g. route("GET", "profile"). */
    fun route(method: String, path: String, handler: (HttpRequest) -> HttpReply) = server.route(method, "/api/$path", handler)

    fun save() {
        storeFile.writeText(gson.toJson(store))
    }

    /** Keeps an uploaded file and gives the server-relative URL it is served at. */
    fun saveFile(relativePath: String, data: ByteArray): String {
        File(filesDir, relativePath).apply { parentFile.mkdirs() }.writeBytes(data)
        return relativePath
    }

    fun mosqueOf(user: StoredUser): StoredMosque = store.mosques.first { it.id == user.mosque_id }

    /** The user of a live access token from "Authorization: Bearer ...", else a 401. */
    fun requireUser(request: HttpRequest): StoredUser {
        val token = request.header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val session = store.sessions.firstOrNull { it.access_token == token && token.isNotEmpty() && !it.revoked }
            ?: throw HttpError(401, "unauthorized", "Token tidak valid")
        if (session.access_expires_at < System.currentTimeMillis()) throw HttpError(401, "token_expired", "Token kedaluwarsa")
        return store.users.first { it.id == session.user_id }.also(::requireActive)
    }

    private fun requireActive(user: StoredUser) {
        if (!user.active) throw HttpError(403, "account_inactive", "Akun tidak aktif")
        if (!mosqueOf(user).active) throw HttpError(403, "mosque_inactive", "Masjid tidak aktif")
    }

    /** Starts a session for the user: a new access and refresh token pair. */
    fun issueSession(user: StoredUser): StoredSession =
        StoredSession(id = newId("ses"), user_id = user.id).also { rotate(it); store.sessions += it; save() }

    private fun rotate(session: StoredSession) {
        val now = System.currentTimeMillis()
        session.access_token = newToken()
        session.refresh_token = newToken()
        session.access_expires_at = now + accessTtlSeconds * 1000
        session.refresh_expires_at = now + REFRESH_TTL_SECONDS * 1000
    }

    /** The verified email in a Google ID token's payload; the signature is not checked. */
    private fun googleEmail(idToken: String?): String {
        val payload = runCatching {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(idToken!!.split('.')[1].trimEnd('=')))).asJsonObject
        }.getOrNull()
        val email = payload?.string("email")
        val expiry = runCatching { payload?.get("exp")?.asLong }.getOrNull() ?: Long.MAX_VALUE
        if (email.isNullOrBlank() || expiry < System.currentTimeMillis() / 1000) {
            throw HttpError(401, "google_token_invalid", "Google ID token tidak valid")
        }
        if (payload.get("email_verified")?.asString == "false") {
            throw HttpError(403, "google_email_not_verified", "Email Google belum terverifikasi")
        }
        return email.trim().lowercase()
    }

    private fun userReply(user: StoredUser) = mapOf("id" to user.id, "full_name" to user.full_name, "email" to user.email, "role" to user.role)
    private fun mosqueReply(mosque: StoredMosque) = mapOf("id" to mosque.id, "code" to mosque.code, "name" to mosque.name)

    private fun sessionReply(session: StoredSession, message: String): HttpReply {
        val user = store.users.first { it.id == session.user_id }
        return jsonReply(200, mapOf(
            "success" to true, "message" to message, "token_type" to "Bearer",
            "access_token" to session.access_token, "refresh_token" to session.refresh_token,
            "expires_in" to accessTtlSeconds, "expires_at" to Instant.ofEpochMilli(session.access_expires_at).toString(),
            "refresh_expires_at" to Instant.ofEpochMilli(session.refresh_expires_at).toString(),
            "session_id" to session.id, "user" to userReply(user), "mosque" to mosqueReply(mosqueOf(user)),
        ))
    }

    private fun liveSessionOf(refreshToken: String?): StoredSession =
        store.sessions.firstOrNull { it.refresh_token == refreshToken && !it.revoked && it.refresh_expires_at > System.currentTimeMillis() }
            ?: throw HttpError(401, "invalid_refresh_token", "Sesi berakhir, silakan login kembali")

    private fun authRoutes() {
        route("POST", "auth/register") { request ->
            val body = request.json()
            val idToken = body.string("google_id_token") ?: throw HttpError(400, "google_id_token_required", "Google ID token wajib")
            val email = runCatching { googleEmail(idToken) }.getOrElse { throw HttpError(401, "invalid_google_id_token", it.message.orEmpty()) }
            val required = listOf("full_name", "mosque_name", "whatsapp", "address", "city", "province", "postal_code")
            val missing = required.filter { body.string(it).isNullOrBlank() } + listOf("latitude", "longitude").filter { body.get(it) == null }
            if (missing.isNotEmpty()) {
                return@route jsonReply(400, mapOf("success" to false, "error" to "required_fields_missing", "message" to "Data belum lengkap", "fields" to missing))
            }
            val latitude = body.get("latitude").asDouble
            val longitude = body.get("longitude").asDouble
            if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) throw HttpError(400, "invalid_coordinates", "Koordinat tidak valid")
            if (store.users.any { it.email == email }) throw HttpError(409, "email_already_registered", "Email sudah terdaftar")

            val mosque = StoredMosque(
                id = newId("msq"), code = "MSJ-%04d".format(store.mosques.size + 1), name = body.string("mosque_name")!!,
                address = body.string("address")!!, province = body.string("province")!!, city = body.string("city")!!,
                postal_code = body.string("postal_code")!!, latitude = latitude, longitude = longitude,
                whatsapp = body.string("whatsapp")!!, email = email,
            )
            val owner = StoredUser(id = newId("usr"), mosque_id = mosque.id, email = email, full_name = body.string("full_name")!!, role = "OWNER")
            store.mosques += mosque
            store.users += owner
            save()
            jsonReply(201, mapOf("success" to true, "message" to "Registrasi berhasil", "login_ready" to true,
                "user" to userReply(owner), "mosque" to mosqueReply(mosque)))
        }

        route("POST", "auth/login") { request ->
            val idToken = request.json().string("google_id_token") ?: throw HttpError(400, "google_id_token_required", "Login hanya dengan akun Google")
            val email = googleEmail(idToken)
            val user = store.users.firstOrNull { it.email == email }
                ?: throw HttpError(404, "google_account_not_registered", "Akun Google belum terdaftar")
            requireActive(user)
            sessionReply(issueSession(user), "Login berhasil")
        }

        route("POST", "auth/refresh") { request ->
            val session = liveSessionOf(request.json().string("refresh_token"))
            requireActive(store.users.first { it.id == session.user_id })
            rotate(session)
            save()
            sessionReply(session, "Token diperbarui")
        }

        route("POST", "auth/logout") { request ->
            store.sessions.filter { it.refresh_token == request.json().string("refresh_token") }.forEach { it.revoked = true }
            save()
            jsonReply(200, mapOf("success" to true, "message" to "Logout berhasil"))
        }

        route("GET", "auth/me") { request ->
            val user = requireUser(request)
            jsonReply(200, mapOf("success" to true, "user" to userReply(user), "mosque" to mosqueReply(mosqueOf(user))))
        }

        route("GET", "profile") { request ->
            val mosque = mosqueOf(requireUser(request))
            jsonReply(200, mapOf("success" to true, "profile" to mapOf(
                "name" to mosque.name, "address" to mosque.address, "province" to mosque.province, "city" to mosque.city,
                "postal_code" to mosque.postal_code, "latitude" to mosque.latitude, "longitude" to mosque.longitude,
                "whatsapp" to mosque.whatsapp, "email" to mosque.email, "logo_url" to mosque.logo_url,
            )))
        }
    }

    companion object {
        const val REFRESH_TTL_SECONDS = 30L * 24 * 3600
        private val random = SecureRandom()
        fun newToken(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        fun newId(prefix: String): String = prefix + "_" + newToken().take(12)
    }
}

/** A JSON member as a string, or null when absent or JSON null. */
fun JsonObject.string(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
