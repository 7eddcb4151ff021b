/*
 * Keeps images and videos for the TV in the app's media_cache directory. ensureDefaultMediaFile
 * copies a bundled default image, chosen by the screen's aspect ratio, and returns it as a
 * playlist item. cachePlaylist reads a sync response, downloads each playlist item to a file named
 * after its id, and hands the complete list to the repository. Files that already hold data are
 * reused, so only missing items are fetched. Default images are checked with a full bitmap decode.
 */
package com.rennovel.masjidtv

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class TvMediaStorage(private val context: Context) {
    /**
     * Returns null only when the directory cannot be created or the copy fails. The item is an
     * IMAGE lasting 15 seconds at sort order 0.
     */
    fun ensureDefaultMediaFile(forceRefresh: Boolean = false): LocalPlaylistItem? {
        val dir = File(context.filesDir, MEDIA_CACHE_DIR)
        if (!dir.exists() && !dir.mkdirs()) return null

        val target = File(dir, DEFAULT_MEDIA_FILE)
        // The copy runs only when forced or when the current file does not decode, so with
        // forceRefresh false a valid file is reused as it is.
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

    /**
     * Brings the cloud playlist of a player sync into media_cache when its version differs from the
     * one stored, downloading its items in their order and reporting each step, then mirrors the list
     * once every file is there; an incomplete one is tried again at the next sync. A playlist without
     * items (removed on the cloud) clears the one that came from the cloud; a sync without the section
     * changes nothing.
     */
    internal fun cachePlaylist(
        response: JSONObject,
        database: TvLocalDatabase,
        repository: TvDataRepository,
        onProgress: (MediaCacheResult) -> Unit = { Log.i(TAG, "Cache playlist: $it") },
    ): MediaCacheResult? {
        // Accepts the payload either wrapped in "data" or at the top level.
        val root = response.optJSONObject("data") ?: response
        if (!root.has("playlist")) return null
        val stored = database.getPlaylistState()
        val playlist = root.optJSONObject("playlist") ?: JSONObject()
        val array = playlist.optJSONArray("items") ?: JSONArray()
        if (array.length() == 0) {
            // Only a playlist that came from the cloud is cleared, not the remote's own uploads.
            if (stored.playlistVersion > 0) repository.clearLocalPlaylist()
            return null
        }
        // "version" is preferred, then "playlist_version", then 0.
        val version = playlist.optLong("version", playlist.optLong("playlist_version", 0L))
        // The same version is downloaded again while it is stored as incomplete.
        if (version == stored.playlistVersion && stored.complete) return null
        // Entries that are not objects are dropped. Missing durations default to 15 and missing
        // sort orders to 0.
        val items = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
            PlayerMediaItem(
                id = it.optString("id"),
                mediaType = it.optString("media_type").uppercase(Locale.US),
                signedUrl = it.optString("signed_url"),
                durationSeconds = it.optInt("duration_seconds", 15),
                sortOrder = it.optInt("sort_order", 0),
            )
        }.sortedWith(PlayerMediaItemSortOrderComparator())

        val dir = File(context.filesDir, MEDIA_CACHE_DIR).apply { mkdirs() }
        val ready = mutableListOf<LocalPlaylistItem>()
        var downloaded = 0
        for (item in items) {
            // The extension comes from the URL path, so a path ending "/b.webm" before its query
            // gives "webm". Without a dot, VIDEO falls back to mp4 and everything else to jpg.
            val extension = URI(item.signedUrl).path.orEmpty().substringAfterLast('.', "")
                .ifBlank { if (item.mediaType == "VIDEO") "mp4" else "jpg" }
            // Ids come from the network, so only safe characters reach the file name.
            val target = File(dir, "playlist_" + item.id.replace(Regex("[^A-Za-z0-9_-]"), "_") + "." + extension)
            try {
                // A file that already has content is reused without a request, so downloaded
                // counts only fresh fetches.
                if (target.length() <= 0L) {
                    download(item.signedUrl, target)
                    downloaded++
                }
                ready += LocalPlaylistItem(item.id, item.mediaType, target.absolutePath, item.durationSeconds, item.sortOrder)
            } catch (error: Exception) {
                Log.w(TAG, "Media playlist ${item.id} belum dapat diunduh", error)
            }
            // Progress is reported after every item with the stored version and complete set to
            // false.
            onProgress(MediaCacheResult(items.size, ready.size, downloaded, stored.playlistVersion, false))
        }
        val complete = ready.size == items.size
        if (complete) {
            // Reached only when every item is on disk. The list is re-sorted with the local
            // comparator before mirroring.
            repository.mirrorLocalPlaylist(response, ready.sortedWith(LocalPlaylistItemSortOrderComparator()), version, true)
        }
        // The new version is reported only when complete. Otherwise the stored version is reported
        // and the repository is left untouched.
        return MediaCacheResult(items.size, ready.size, downloaded, if (complete) version else stored.playlistVersion, complete)
            .also(onProgress)
    }

    // Written under another name first, so a broken download never looks like a cached file.
    private fun download(url: String, target: File) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            // A non-2xx status raises IOException before any file is written.
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
            val partial = File(target.path + ".part")
            connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
            // A failed rename raises IOException, so the caller skips the item.
            if (!partial.renameTo(target)) throw IOException("Gagal menyimpan ${target.name}")
        } finally {
            connection.disconnect()
        }
    }

    private fun copyBundledDefaultMedia(outputFile: File): Boolean {
        return try {
            // Any exception while copying deletes the output and returns false.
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
        // Long edge over short edge, independent of orientation, with the short edge kept at least
        // 1 to avoid dividing by zero. For example, 2400x1080 gives 2.22, 1920x1200 gives 1.6, and
        // 1920x1080 gives 1.78, which falls to the else branch.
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
        // Unlike a bounds-only check, this decodes the full bitmap and then recycles it to release
        // the pixel memory.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val valid = bitmap != null && bitmap.width > 0 && bitmap.height > 0
        bitmap?.recycle()
        return valid
    }

    companion object {
        private const val TAG = "TvMediaStorage"
        /**
         * Public, so other code can recognise the bundled default item by its id.
         */
        const val DEFAULT_MEDIA_ID = "__default_media__"
        private const val MEDIA_CACHE_DIR = "media_cache"
        private const val DEFAULT_MEDIA_FILE = "default_media.webp"
    }
}
