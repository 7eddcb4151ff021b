/*
 * Turns a logo reference into a bitmap and returns null on any failure instead of throwing.
 * Http(s) references are fetched over a blocking connection, and any other reference is read from
 * disk after a bounds-only check. Both paths decode unscaled ARGB_8888 and mark the result as
 * having alpha.
 */
package com.rennovel.masjidtv

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

fun loadMosqueLogo(logoUrl: String): Bitmap? {
    return try {
        if (logoUrl.startsWith("http://", ignoreCase = true) || logoUrl.startsWith("https://", ignoreCase = true)) {
            val connection = (URL(logoUrl).openConnection() as HttpURLConnection).apply {
                // A stalled server fails after 8 s to connect or 12 s on a read, and the resulting
                // exception ends in null.
                connectTimeout = 8000
                readTimeout = 12000
                instanceFollowRedirects = true
                requestMethod = "GET"
            }
            connection.connect()
            try {
                // Any status outside 2xx, for example 404, returns null, and the finally block
                // still disconnects.
                if (connection.responseCode !in 200..299) return null
                connection.inputStream.use { input ->
                    BitmapFactory.Options().apply {
                        // Full 32-bit colour with no density scaling keeps the image's own pixel
                        // size.
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                        inScaled = false
                    }.let { options ->
                        BitmapFactory.decodeStream(input, null, options)?.apply {
                            // Marks the bitmap as possibly transparent so transparent logo areas
                            // are kept when drawn.
                            setHasAlpha(true)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
        } else {
            // Anything that is not http(s) is treated as a local file path.
            val path = logoUrl.removePrefix("file://")
            if (!isDecodableLocalImage(path)) {
                null
            } else {
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                    inScaled = false
                }.let { options ->
                    BitmapFactory.decodeFile(path, options)?.apply {
                        setHasAlpha(true)
                    }
                }
            }
        }
    } catch (_: Exception) {
        // Malformed URLs, I/O errors and decode failures all collapse into null.
        null
    }
}

/**
 * Decodes only the bounds, so a missing, empty or broken file is rejected without loading pixels.
 */
private fun isDecodableLocalImage(path: String): Boolean {
    if (!File(path).exists()) return false
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, options)
    // A failed bounds decode leaves both sizes at -1, so this check rejects it.
    return options.outWidth > 0 && options.outHeight > 0
}
