package com.rennovel.masjidtv

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File

class TvMediaStorage(private val context: Context) {
    fun ensureDefaultMediaFile(forceRefresh: Boolean = false): LocalPlaylistItem? {
        val dir = File(context.filesDir, MEDIA_CACHE_DIR)
        if (!dir.exists() && !dir.mkdirs()) return null

        val target = File(dir, DEFAULT_MEDIA_FILE)
        return if (
            (forceRefresh || !isValidImageFile(target)) &&
            !copyBundledDefaultMedia(target)
        ) {
            null
        } else {
            LocalPlaylistItem(
                DEFAULT_MEDIA_ID,
                "IMAGE",
                target.absolutePath,
                15,
                0,
            )
        }
    }

    private fun copyBundledDefaultMedia(outputFile: File): Boolean {
        return try {
            context.resources.openRawResource(selectBundledDefaultMediaResId()).use { input ->
                outputFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            isValidImageFile(outputFile)
        } catch (_: Exception) {
            outputFile.delete()
            false
        }
    }

    private fun selectBundledDefaultMediaResId(): Int {
        val metrics = context.resources.displayMetrics
        val screenRatio = maxOf(metrics.widthPixels, metrics.heightPixels).toFloat() /
            minOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        return when {
            screenRatio >= 2.0f -> R.drawable.default_media_20_9
            screenRatio <= 1.69f -> R.drawable.default_media_16_10
            else -> R.drawable.default_media
        }
    }

    private fun isValidImageFile(file: File): Boolean {
        if (!file.exists() || file.length() <= 0L) return false
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val valid = bitmap != null && bitmap.width > 0 && bitmap.height > 0
        bitmap?.recycle()
        return valid
    }

    companion object {
        const val DEFAULT_MEDIA_ID = "__default_media__"
        private const val MEDIA_CACHE_DIR = "media_cache"
        private const val DEFAULT_MEDIA_FILE = "default_media.webp"
    }
}
