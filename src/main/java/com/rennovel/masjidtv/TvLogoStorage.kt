/*
 * Downloads a mosque logo into app-private storage and returns its absolute path, or an empty
 * string when no usable image is obtained. ensureLogo first runs the URL through normalizeLogoUrl,
 * which resolves it against an origin built once from the pairing API base URL. It then reuses a
 * valid previous path or an existing versioned file before it downloads anything. A download goes
 * to a temporary file, is checked with isValidImage and is moved into place, after which
 * cleanupOldFiles removes the mosque's other stored versions.
 */
package com.rennovel.masjidtv

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class TvLogoStorage(
    context: Context,
    pairingApiBaseUrl: String,
) {
    private val appContext = context.applicationContext
    private val apiOrigin = buildOrigin(pairingApiBaseUrl)

    fun ensureLogo(
        rawLogoUrl: String,
        mosquePublicId: String,
        profileVersion: Long,
        previousLocalPath: String = "",
    ): String {
        val logoUrl = normalizeLogoUrl(rawLogoUrl)
        if (logoUrl.isBlank()) return ""
        // A valid previous file is returned even when profileVersion has changed, so a new version
        // is only fetched when the caller passes a blank or invalid path.
        if (previousLocalPath.isNotBlank() && isValidImage(File(previousLocalPath))) return previousLocalPath

        val dir = File(appContext.filesDir, LOGO_DIR)
        if (!dir.exists() && !dir.mkdirs()) return ""

        // Sanitized so the network id can only form a flat file name: "ab c/1" becomes "ab_c_1",
        // and a blank id becomes "mosque".
        val safePublicId = mosquePublicId.trim().replace("[^A-Za-z0-9_-]".toRegex(), "_").ifBlank { "mosque" }
        val version = profileVersion.coerceAtLeast(0L)
        // The file name has no extension, for example "m1_3" for id m1 and version 3, because
        // validation decodes the content rather than trusting a suffix.
        val target = File(dir, "${safePublicId}_$version")
        if (isValidImage(target)) {
            cleanupOldFiles(dir, "${safePublicId}_", target)
            return target.absolutePath
        }

        val temp = File(dir, "${target.name}.tmp")
        temp.delete()
        val connection = try {
            (URL(logoUrl).openConnection() as HttpURLConnection)
        } catch (_: Exception) {
            null
        } ?: return ""

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "image/*")
            connection.setRequestProperty("User-Agent", "MasjidTV/1.0")
            // contentLengthLong is -1 when the server sends no length, so this check passes and
            // the streaming limit below enforces the cap.
            if (connection.responseCode !in 200..299 || connection.contentLengthLong > MAX_LOGO_BYTES) return ""
            connection.inputStream.use { input ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var totalBytes = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        totalBytes += read
                        // The exception is caught below, where the partial temp file is deleted
                        // and an empty string is returned.
                        if (totalBytes > MAX_LOGO_BYTES) throw IllegalStateException("logo_too_large")
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (!isValidImage(temp)) {
                temp.delete()
                return ""
            }
            // The existing target is deleted first so the rename can take its name, and copying is
            // the fallback when the rename still fails.
            target.delete()
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
            if (!isValidImage(target)) {
                target.delete()
                return ""
            }
            cleanupOldFiles(dir, "${safePublicId}_", target)
            target.absolutePath
        } catch (_: Exception) {
            temp.delete()
            ""
        } finally {
            // Runs on the early returns inside the try as well.
            connection.disconnect()
        }
    }

    /**
     * "/x.png" and "x.png" both become the origin plus "/x.png". An absolute URL under
     * /api/profile/logo/ is moved onto the configured origin with its query kept. Other absolute
     * URLs pass through unchanged, and blank or the literal "null" yields "".
     */
    fun normalizeLogoUrl(rawLogoUrl: String): String {
        val logoUrl = rawLogoUrl.trim()
        if (logoUrl.isBlank() || logoUrl.equals("null", ignoreCase = true)) return ""

        return when {
            logoUrl.startsWith("/") -> "$apiOrigin$logoUrl"
            logoUrl.startsWith("http://", ignoreCase = true) ||
                logoUrl.startsWith("https://", ignoreCase = true) -> try {
                val url = URL(logoUrl)
                val path = url.path.orEmpty()
                if (path.startsWith("/api/profile/logo/")) {
                    "$apiOrigin$path${url.query?.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()}"
                } else {
                    logoUrl
                }
            } catch (_: Exception) {
                logoUrl
            }
            else -> "$apiOrigin/${logoUrl.trimStart('/')}"
        }
    }

    /**
     * Decodes only the bounds, so no pixel memory is allocated. outWidth and outHeight stay
     * non-positive when the file is not a decodable image.
     */
    private fun isValidImage(file: File): Boolean {
        if (!file.exists() || file.length() <= 0L) return false
        return try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            options.outWidth > 0 && options.outHeight > 0
        } catch (_: Exception) {
            false
        }
    }

    private fun cleanupOldFiles(
        dir: File,
        mosquePrefix: String,
        keepFile: File,
    ) {
        try {
            dir.listFiles()
                ?.filter { it.isFile && it.name.startsWith(mosquePrefix) && it.absolutePath != keepFile.absolutePath }
                ?.forEach { it.delete() }
        } catch (_: Exception) {
            // Keep the currently valid logo even if old cleanup fails.
        }
    }

    private fun buildOrigin(rawBaseUrl: String): String {
        return try {
            val url = URL(rawBaseUrl.trim())
            val schemeDefaultPort = when (url.protocol.lowercase(Locale.ROOT)) {
                "http" -> 80
                "https" -> 443
                else -> -1
            }
            // url.port is -1 when the URL has none, so ":8080" is kept while an explicit 443 on
            // https is dropped.
            val port = if (url.port > 0 && url.port != schemeDefaultPort) ":${url.port}" else ""
            "${url.protocol}://${url.host}$port"
        } catch (_: Exception) {
            // When the base URL cannot be parsed, the origin falls back to the trimmed string with
            // a trailing "/api" removed.
            rawBaseUrl.trim().removeSuffix("/api")
        }
    }

    companion object {
        private const val LOGO_DIR = "mosque_logo"
        /**
         * 12 MiB, which is 12,582,912 bytes. It applies both to the declared length and to the
         * bytes actually streamed.
         */
        private const val MAX_LOGO_BYTES = 12L * 1024L * 1024L
        private const val CONNECT_TIMEOUT_MS = 10000
        private const val READ_TIMEOUT_MS = 15000
    }
}
