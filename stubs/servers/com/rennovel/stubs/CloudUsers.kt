// Stand-in for the cloud API (see CloudApi.kt): the user accounts of the caller's mosque, as
// Code_user_account calls them (GET, POST, PUT and DELETE users). Not part of the app.
package com.rennovel.stubs

import com.google.gson.JsonObject

private val roleOrder = listOf("OWNER", "ADMIN", "USER")

/** Only an OWNER or ADMIN manages the accounts. */
private fun CloudApi.requireManager(request: HttpRequest): StoredUser = requireUser(request).also {
    if (it.role !in roleOrder.take(2)) throw HttpError(403, "forbidden", "Hanya OWNER atau ADMIN yang dapat mengelola user")
}

/** Every reply carries the mosque's accounts as they are after the change. */
private fun CloudApi.usersReply(mosqueId: String, message: String, logoutRequired: Boolean = false) = jsonReply(200, mapOf(
    "success" to true, "message" to message, "logout_required" to logoutRequired,
    "users" to store.users.filter { it.mosque_id == mosqueId }.sortedBy { roleOrder.indexOf(it.role) }
        .map { mapOf("id" to it.id, "full_name" to it.full_name, "email" to it.email, "role" to it.role) },
))

/** The account the body's id names, in the caller's mosque; an ADMIN may not touch the OWNER. */
private fun CloudApi.targetOf(actor: StoredUser, id: String?): StoredUser {
    val target = store.users.firstOrNull { it.id == id && it.mosque_id == actor.mosque_id }
        ?: throw HttpError(404, "user_not_found", "User tidak ditemukan")
    if (target.role == "OWNER" && actor.role != "OWNER") throw HttpError(403, "owner_protected", "ADMIN tidak dapat mengubah akun OWNER")
    return target
}

/** Checks the name, email and role of a new or changed account; the email is kept in lower case. */
private fun CloudApi.checkedFields(body: JsonObject, target: StoredUser?): Triple<String, String, String> {
    val fullName = body.string("full_name")?.trim().orEmpty()
    val email = body.string("email")?.trim()?.lowercase().orEmpty()
    val role = body.string("role")?.trim()?.uppercase().orEmpty()
    if (fullName.isEmpty()) throw HttpError(400, "full_name_required", "Nama lengkap wajib diisi")
    if (email.isEmpty()) throw HttpError(400, "email_required", "Email wajib diisi")
    if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email)) throw HttpError(400, "invalid_email", "Format email tidak valid")
    // A mosque has one OWNER: nobody becomes one here, and the OWNER stays one.
    val allowed = if (target?.role == "OWNER") listOf("OWNER") else listOf("ADMIN", "USER")
    if (role !in allowed) throw HttpError(400, "invalid_role", "Role harus salah satu dari ${allowed.joinToString()}")
    // Google sign-in finds the account by its email, so an email belongs to one account only.
    if (store.users.any { it.email == email && it.id != target?.id }) throw HttpError(409, "email_already_registered", "Email sudah terdaftar")
    return Triple(fullName, email, role)
}

fun CloudApi.usersRoutes() {
    route("GET", "users") { request ->
        usersReply(requireManager(request).mosque_id, "Daftar user")
    }

    route("POST", "users") { request ->
        val actor = requireManager(request)
        val (fullName, email, role) = checkedFields(request.json(), null)
        store.users += StoredUser(id = CloudApi.newId("usr"), mosque_id = actor.mosque_id, email = email, full_name = fullName, role = role)
        save()
        usersReply(actor.mosque_id, "User berhasil ditambahkan")
    }

    route("PUT", "users") { request ->
        val actor = requireManager(request)
        val body = request.json()
        val target = targetOf(actor, body.string("id"))
        val (fullName, email, role) = checkedFields(body, target)
        // Changing one's own email or role ends one's sessions: the next login takes the new ones.
        val ownChange = target.id == actor.id && (target.email != email || target.role != role)
        target.full_name = fullName
        target.email = email
        target.role = role
        if (ownChange) store.sessions.filter { it.user_id == actor.id }.forEach { it.revoked = true }
        save()
        usersReply(actor.mosque_id, "User berhasil diperbarui", logoutRequired = ownChange)
    }

    route("DELETE", "users") { request ->
        val actor = requireManager(request)
        val body = request.json()
        val target = targetOf(actor, body.string("id"))
        if (target.role == "OWNER") {
            if (body.get("confirm_delete_mosque")?.asBoolean != true) {
                throw HttpError(409, "confirm_delete_mosque_required", "Menghapus OWNER akan menghapus masjid; konfirmasi diperlukan")
            }
            // The mosque goes with its owner: every account of it and their sessions.
            val accounts = store.users.filter { it.mosque_id == actor.mosque_id }.map { it.id }.toSet()
            store.sessions.removeAll { it.user_id in accounts }
            store.users.removeAll { it.id in accounts }
            store.mosques.removeAll { it.id == actor.mosque_id }
            save()
            return@route jsonReply(200, mapOf("success" to true, "message" to "Masjid dan semua user telah dihapus",
                "logout_required" to true, "users" to emptyList<Any>()))
        }
        store.users.remove(target)
        store.sessions.removeAll { it.user_id == target.id }
        save()
        usersReply(actor.mosque_id, "User berhasil dihapus", logoutRequired = target.id == actor.id)
    }
}
