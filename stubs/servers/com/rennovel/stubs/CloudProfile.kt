// Stand-in for the cloud API (see CloudApi.kt): the mosque profile update, the logo upload and the
// directory of registered mosques, as Code_profile and Code_mosque_list call them. Not part of the app.
package com.rennovel.stubs

/** Logos above this size are refused with logo_too_large. */
const val LOGO_MAX_BYTES = 5 * 1024 * 1024

private val logoExtensions = mapOf("image/png" to "png", "image/webp" to "webp", "image/jpeg" to "jpg")

private fun profileOf(mosque: StoredMosque) = mapOf(
    "name" to mosque.name, "address" to mosque.address, "province" to mosque.province, "city" to mosque.city,
    "postal_code" to mosque.postal_code, "latitude" to mosque.latitude, "longitude" to mosque.longitude,
    "whatsapp" to mosque.whatsapp, "email" to mosque.email, "logo_url" to mosque.logo_url,
)

/** Only the OWNER changes the mosque's profile and logo. */
private fun CloudApi.requireOwner(request: HttpRequest): StoredUser = requireUser(request).also {
    if (it.role != "OWNER") throw HttpError(403, "forbidden", "Hanya OWNER yang dapat mengubah profil masjid")
}

fun CloudApi.profileRoutes() {
    route("PUT", "profile") { request ->
        val mosque = mosqueOf(requireOwner(request))
        val body = request.json()
        val missing = listOf("name", "whatsapp", "email").filter { body.string(it).isNullOrBlank() }
        if (missing.isNotEmpty()) {
            return@route jsonReply(400, mapOf("success" to false, "error" to "required_fields_missing", "message" to "Data belum lengkap", "fields" to missing))
        }
        if (!Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(body.string("email")!!)) throw HttpError(400, "invalid_email", "Format email tidak valid")
        val latitude = body.get("latitude")?.asDouble ?: Double.NaN
        val longitude = body.get("longitude")?.asDouble ?: Double.NaN
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0) throw HttpError(400, "invalid_coordinates", "Koordinat tidak valid")

        mosque.name = body.string("name")!!.trim()
        mosque.whatsapp = body.string("whatsapp")!!.trim()
        mosque.email = body.string("email")!!.trim()
        mosque.address = body.string("address").orEmpty()
        mosque.province = body.string("province").orEmpty()
        mosque.city = body.string("city").orEmpty()
        mosque.postal_code = body.string("postal_code").orEmpty()
        mosque.latitude = latitude
        mosque.longitude = longitude
        save()
        jsonReply(200, mapOf("success" to true, "message" to "Profil berhasil disimpan", "profile" to profileOf(mosque)))
    }

    route("POST", "profile/logo") { request ->
        val mosque = mosqueOf(requireOwner(request))
        val logo = request.multipart()["logo"] ?: throw HttpError(400, "logo_file_required", "File logo wajib dikirim")
        if (logo.data.isEmpty()) throw HttpError(400, "logo_file_empty", "File logo kosong")
        val extension = logoExtensions[logo.contentType?.lowercase()]
            ?: throw HttpError(415, "logo_mime_invalid", "Format logo harus PNG, WEBP atau JPEG")
        if (logo.data.size > LOGO_MAX_BYTES) throw HttpError(413, "logo_too_large", "Ukuran logo terlalu besar")

        // A new name for every upload, so no client keeps showing a cached older logo.
        mosque.logo_url = saveFile("uploads/logos/${mosque.id}-${System.currentTimeMillis()}.$extension", logo.data)
        save()
        jsonReply(200, mapOf("success" to true, "message" to "Logo berhasil diubah", "logo_url" to mosque.logo_url))
    }

    route("GET", "mosques-directory") { request ->
        requireUser(request)
        val query = request.query["q"]?.trim().orEmpty()
        val found = store.mosques.filter { mosque ->
            mosque.active && (query.isEmpty() ||
                listOf(mosque.name, mosque.address, mosque.city, mosque.province).any { it.contains(query, ignoreCase = true) })
        }
        jsonReply(200, mapOf(
            "success" to true, "query" to query, "count" to found.size,
            "mosques" to found.map {
                mapOf("public_id" to it.code, "name" to it.name, "address" to it.address, "city" to it.city,
                    "province" to it.province, "whatsapp" to it.whatsapp, "email" to it.email, "logo_url" to it.logo_url)
            },
        ))
    }
}
