/*
 * Runs a small HTTP/1.1 server on the local network that lets a paired remote read and change the
 * TV player's settings, media and live mode. start binds a fixed port, takes a Wi-Fi multicast
 * lock, advertises the port over DNS-SD and hands each accepted socket to a four-thread pool. On
 * that pool, readRequest parses one request, route dispatches it and writeResponse sends one reply
 * before the socket is closed. Only /v1/health answers without a bearer token; every other path
 * needs a token whose SHA-256 matches the hash kept by syncControlCredential. Write handlers share
 * one flow: parse JSON, answer early for an already recorded request_id, validate, save to
 * TvLocalDatabase, raise version numbers, record the id, then call the matching callback.
 */
package com.rennovel.masjidtv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The callbacks passed in here are invoked from the client pool's worker threads, after the data
 * they announce has been saved. onLiveCommandChanged defaults to a no-op, so callers that ignore
 * live mode can leave it out.
 */
class TvRemoteCommandServer(
    context: Context,
    private val database: TvLocalDatabase,
    private val playerIdProvider: () -> String,
    private val onOperationalDataChanged: () -> Unit,
    private val onPrayerSimulationChanged: () -> Unit,
    private val onLiveCommandChanged: (Boolean, String, String, Boolean) -> Unit = { _, _, _, _ -> }
) {
    // The application context is kept instead of the given one, so a long-lived server does not
    // hold on to an Activity.
    private val appContext = context.applicationContext
    // Used only by handleMediaDelete, to recreate the default media file once no other media item
    // is left.
    private val mediaStorage = TvMediaStorage(appContext)
    // Gate shared by start, stop and acceptLoop: compare-and-set makes a second start a no-op, and
    // clearing it tells the accept loop to stop.
    private val running = AtomicBoolean(false)
    // A single thread sits blocked in accept, so accepting never waits on request handling.
    private val acceptExecutor = Executors.newSingleThreadExecutor()
    // At most four requests are handled at once; further accepted sockets wait in the pool's
    // queue.
    private val clientExecutor = Executors.newFixedThreadPool(4)

    // The live-mode fields are written by one pool thread and read by others, hence volatile. They
    // live only in memory, so a new server instance starts with live mode off until a remote sends
    // /v1/live again.
    @Volatile
    private var liveModeActive = false

    @Volatile
    private var liveStreamUrl = ""

    @Volatile
    private var liveMessage = ""

    @Volatile
    private var liveMessageVisible = false

    // Set by start and cleared by stop on the caller's thread, but read by the accept thread, so
    // it is volatile.
    @Volatile
    private var serverSocket: ServerSocket? = null
    // Held from start to stop so DNS-SD multicast traffic is not dropped by the Wi-Fi driver while
    // the service is advertised.
    private var multicastLock: WifiManager.MulticastLock? = null
    // The same listener object that was registered must be handed to unregisterService, so stop
    // keeps a reference to it here.
    private var registrationListener: NsdManager.RegistrationListener? = null
    // Looked up lazily, the first time the service is registered or unregistered.
    private val nsdManager: NsdManager by lazy {
        appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    fun start() {
        // A second start while already running returns at once and does not bind the port twice.
        if (!running.compareAndSet(false, true)) return
        try {
            val socket = ServerSocket()
            // Address reuse lets the port be bound again right after an earlier socket on it was
            // closed, even while old connections are still lingering.
            socket.reuseAddress = true
            // Binds on every local interface at PORT, so any device on the same network can reach
            // it.
            socket.bind(InetSocketAddress(PORT))
            serverSocket = socket
            // The multicast lock is taken before the service is advertised, so discovery traffic
            // can get through as soon as the service is registered.
            acquireMulticastLock()
            registerNsdService()
            // The accept loop is started last, after serverSocket is stored, because acceptLoop
            // reads that field and stops when it is null.
            acceptExecutor.execute { acceptLoop() }
            Log.i(TAG, "Local API aktif pada port $PORT")
        } catch (error: Exception) {
            // Any failure undoes the partial setup and clears the running flag, so a later start
            // call can try again.
            running.set(false)
            try { serverSocket?.close() } catch (_: Exception) {}
            serverSocket = null
            releaseMulticastLock()
            Log.e(TAG, "Gagal menjalankan Local API", error)
        }
    }

    fun stop() {
        // Only the first stop after a successful start does any work; later calls return at once.
        if (!running.getAndSet(false)) return
        // Closing the listening socket makes the blocked accept throw a SocketException, which
        // ends acceptLoop.
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        registrationListener?.let { listener ->
            try { nsdManager.unregisterService(listener) } catch (_: Exception) {}
        }
        registrationListener = null
        releaseMulticastLock()
        // shutdownNow drops client tasks that are still queued and interrupts the running ones.
        acceptExecutor.shutdownNow()
        clientExecutor.shutdownNow()
    }

    // Derives and stores the hash that isAuthorized checks. The player token is hashed, the prefix
    // is prepended, and that string is hashed. The result is the bearer token a remote must
    // present. It is hashed once more before it is stored, and isAuthorized repeats that last step
    // on each incoming token.
    fun syncControlCredential(playerToken: String) {
        val cleanToken = playerToken.trim()
        // A trimmed token shorter than 32 characters is treated as no credential: local control is
        // reset and nothing is derived.
        if (cleanToken.length < 32) {
            resetLocalControl()
            return
        }
        val playerHash = sha256Hex(cleanToken).lowercase(Locale.US)
        // Stores the hash of the bearer value rather than the value itself, so the database never
        // holds a usable token.
        val localHash = sha256Hex(sha256Hex(LOCAL_CONTROL_PREFIX + playerHash))
        val current = database.getLocalControlState()
        // An unchanged credential returns early, so the timestamps and other fields already stored
        // stay as they are.
        if (current.controlTokenHash.equals(localHash, ignoreCase = true)) return
        // The positional copy sets the first five constructor fields to the new hash, the current
        // time, an empty string and two zeros; any later fields keep their current values.
        database.saveLocalControlState(
            current.copy(localHash, System.currentTimeMillis(), "", 0L, 0L)
        )
    }

    // Replaces the whole stored control state with a freshly constructed default
    // LocalControlState.
    fun resetLocalControl() {
        database.saveLocalControlState(LocalControlState())
    }

    private fun acceptLoop() {
        while (running.get()) {
            try {
                // A null socket means stop has already cleared the field, so the loop ends.
                val socket = serverSocket?.accept() ?: break
                // The timeout applies to every blocking read on this client. A client that stalls
                // for 12 seconds gets an exception inside handleClient.
                socket.soTimeout = SOCKET_TIMEOUT_MS
                // The socket is handed to the pool at once, so the loop can go straight back to
                // accept.
                clientExecutor.execute { handleClient(socket) }
            } catch (error: SocketException) {
                if (running.get()) {
                    Log.w(TAG, "Socket Local API tertutup tidak terduga")
                }
                break
            } catch (error: Exception) {
                if (running.get()) {
                    Log.w(TAG, "Accept Local API gagal", error)
                }
            }
        }
    }

    private fun handleClient(socket: Socket) {
        // use closes the socket on every path, including the early return when no request line
        // arrives.
        socket.use {
            try {
                // readRequest returns null when the client closes before sending a line, or sends
                // a blank first line; nothing is written back then.
                val request = readRequest(socket) ?: return
                val response = route(request)
                writeResponse(socket, response)
            } catch (error: Exception) {
                Log.w(TAG, "Request Local API gagal", error)
                // A best-effort 500 reply. If writing it fails as well, for example after the
                // socket timed out, the error is swallowed.
                try {
                    writeResponse(socket, jsonResponse(500, JSONObject().put("success", false).put("error", "internal_error")))
                } catch (_: Exception) {}
            }
        }
    }

    private fun route(request: HttpRequest): HttpResponse {
        // Health is answered before any authorization, so a remote can find and identify the
        // player before it holds a token.
        if (request.method == "GET" && request.path == "/v1/health") {
            val profile = database.getMosqueProfile()
            return jsonResponse(
                200,
                JSONObject()
                    .put("success", true)
                    .put("service", "masjid-tv-local")
                    .put("api_version", 1)
                    .put("port", PORT)
                    .put("player_id", playerIdProvider().trim())
                    .put("mosque_public_id", profile.mosquePublicId)
            )
        }

        // Every other request, including one for an unknown path, needs a valid token. Without one
        // the reply is 401, not 404.
        if (!isAuthorized(request)) {
            return jsonResponse(401, JSONObject().put("success", false).put("error", "local_unauthorized"))
        }
        // The last-seen time is saved on every authorized request before dispatch, even one that
        // ends in 404.
        touchRemoteSeen()

        // Branches are tried in order. An exact GET /v1/media lists media before the prefix rules
        // are reached. A GET on /v1/media/<id> without the /thumbnail suffix falls through to 404.
        return when {
            request.method == "GET" && request.path == "/v1/status" -> handleStatus()
            request.method == "GET" && request.path == "/v1/running-text" -> handleRunningTextGet()
            request.method in setOf("PUT", "POST") && request.path == "/v1/template" ->
                handleTemplate(request)
            request.method in setOf("PUT", "POST") && request.path == "/v1/running-text" ->
                handleRunningText(request)
            request.method in setOf("PUT", "POST") && request.path == "/v1/iqomah" ->
                handleIqomah(request)
            request.method in setOf("PUT", "POST") && request.path == "/v1/prayer-adjustments" ->
                handlePrayerAdjustments(request)
            request.method == "GET" && request.path == "/v1/prayer-schedule" ->
                handlePrayerSchedule()
            request.method in setOf("PUT", "POST") && request.path == "/v1/prayer-simulation" ->
                handlePrayerSimulation(request)
            request.method in setOf("PUT", "POST") && request.path == "/v1/live" ->
                handleLive(request)
            request.method == "GET" && request.path == "/v1/live" -> handleLiveGet()
            request.method == "GET" && request.path == "/v1/media" -> handleMediaList()
            request.method == "PUT" && request.path.startsWith("/v1/media/") -> handleMediaUpload(request)
            request.method == "DELETE" && request.path.startsWith("/v1/media/") -> handleMediaDelete(request)
            request.method == "GET" && request.path.startsWith("/v1/media/") && request.path.endsWith("/thumbnail") -> handleMediaThumbnail(request)
            else -> jsonResponse(404, JSONObject().put("success", false).put("error", "not_found"))
        }
    }

    // Applies a live-mode command from the remote. The new state is checked, stored in the
    // volatile fields, then pushed through onLiveCommandChanged. Nothing is written to the
    // database apart from the request-id marker.
    private fun handleLive(request: HttpRequest): HttpResponse {
        val body = request.jsonBodyOrNull() ?: return invalidJson()
        val requestId = validateRequestId(body) ?: return invalidRequestId()
        // A repeated request_id gets the current live state, which may already differ from what
        // that request once set.
        if (isDuplicateRequest(requestId)) {
            return jsonResponse(
                200,
                JSONObject()
                    .put("success", true)
                    .put("duplicate", true)
                    .put("live_mode_active", liveModeActive)
                    .put("stream_url", liveStreamUrl)
                    .put("message", liveMessage)
                    .put("show_message", liveMessageVisible)
            )
        }
        // Missing fields default to off and empty, so an empty body {"request_id": ...} turns live
        // mode off.
        val active = body.optBoolean("live_mode_active", false)
        val streamUrl = body.optString("stream_url", "").trim()
        val message = body.optString("message", "").trim()
        // The message is shown only if it has text: show_message true with a blank message ends up
        // false.
        val showMessage = body.optBoolean("show_message", false) && message.isNotBlank()
        if (active && (streamUrl.isBlank() || (!streamUrl.startsWith("tcp://", true) && !streamUrl.startsWith("http://", true) && !streamUrl.startsWith("https://", true)))) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_live_stream_url"))
        }
        // The length limit holds even when turning live mode off, so an inactive request with a
        // 201-character message is still rejected.
        if (message.length > 200) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "live_message_too_long"))
        }
        liveModeActive = active
        // Turning live mode off clears the URL and message, so later GET /v1/live replies never
        // carry stale values.
        liveStreamUrl = if (active) streamUrl else ""
        liveMessage = if (active) message else ""
        liveMessageVisible = if (active) showMessage else false
        // The request id is marked only after validation passes, so a rejected request can be sent
        // again with the same id.
        markRequestHandled(requestId)
        // The callback gets the values after clearing, so when live mode is off it receives empty
        // strings and false.
        onLiveCommandChanged(liveModeActive, liveStreamUrl, liveMessage, liveMessageVisible)
        return jsonResponse(
            200,
            JSONObject()
                .put("success", true)
                .put("request_id", requestId)
                .put("live_mode_active", liveModeActive)
                .put("stream_url", liveStreamUrl)
                .put("message", liveMessage)
                .put("show_message", liveMessageVisible)
        )
    }

    // Reads the four volatile fields one at a time and returns them as the current live state.
    private fun handleLiveGet(): HttpResponse {
        return jsonResponse(
            200,
            JSONObject()
                .put("success", true)
                .put("live_mode_active", liveModeActive)
                .put("stream_url", liveStreamUrl)
                .put("message", liveMessage)
                .put("show_message", liveMessageVisible)
        )
    }

    // Lists every media row in the order the database returns it. A blank display name falls back
    // to the original filename.
    private fun handleMediaList(): HttpResponse {
        val items = database.getMediaItems()
        val array = JSONArray()
        for (item in items) {
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("name", item.name.ifBlank { item.originalFilename })
                    .put("media_type", item.mediaType)
                    .put("mime_type", item.mimeType)
                    .put("size_bytes", item.sizeBytes)
                    .put("duration_seconds", item.durationSeconds)
                    .put("sort_order", item.sortOrder)
                    .put("width", item.width)
                    .put("height", item.height)
            )
        }
        return jsonResponse(200, JSONObject().put("success", true).put("items", array))
    }

    private fun handleMediaUpload(request: HttpRequest): HttpResponse {
        // The id is whatever follows /v1/media/. It must be non-empty and free of slashes, so the
        // file stays directly inside media_cache: "/v1/media/abc" gives "abc", while
        // "/v1/media/a/b" is rejected.
        val mediaId = request.path.removePrefix("/v1/media/").trim()
        if (mediaId.isBlank() || mediaId.contains('/')) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_media_id"))
        }
        // Header names were lower-cased by readRequest, so these lookups match any casing the
        // client used.
        val type = (request.headers["x-media-type"] ?: "").uppercase(Locale.US)
        val mimeType = request.headers["content-type"].orEmpty().ifBlank { "application/octet-stream" }
        val originalFilename = (request.headers["x-original-filename"] ?: "").ifBlank { "$mediaId.bin" }
        // A missing or non-numeric width or height becomes 0, which passes the resolution check
        // below.
        val width = request.headers["x-width"]?.toIntOrNull() ?: 0
        val height = request.headers["x-height"]?.toIntOrNull() ?: 0
        // A missing or non-numeric duration becomes 15 seconds, and a declared 0 or negative value
        // becomes 1.
        val durationSeconds = request.headers["x-duration-seconds"]?.toIntOrNull()?.coerceAtLeast(1) ?: 15

        // The type is upper-cased first, so "video" and "Image" are accepted.
        if (type !in setOf("IMAGE", "VIDEO")) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_media_type"))
        }
        // Only the declared header values are checked, not the dimensions of the uploaded bytes.
        if (width > 1920 || height > 1080) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "max_resolution_1920x1080"))
        }
        // Uses the raw bytes: readRequest decodes a body to text only for JSON or a missing
        // content type, so for media the text body is empty.
        if (request.bodyBytes.isEmpty()) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "empty_media"))
        }

        val directory = File(appContext.filesDir, "media_cache")
        if (!directory.exists() && !directory.mkdirs()) {
            return jsonResponse(500, JSONObject().put("success", false).put("error", "media_storage_unavailable"))
        }
        // The extension comes from the original filename, lower-cased with everything but a-z and
        // 0-9 removed. With no dot, or nothing left after cleaning, it falls back by type:
        // "Clip.MP4" gives "mp4", and an IMAGE named "photo" gives "jpg".
        val rawExtension = originalFilename.substringAfterLast('.', if (type == "VIDEO") "mp4" else "jpg")
            .lowercase(Locale.US)
            .replace(Regex("[^a-z0-9]"), "")
            .ifBlank { if (type == "VIDEO") "mp4" else "jpg" }
        // The file is named after the media id, so the same id uploaded with another extension
        // produces a second file; the block further down removes the older one.
        val localFile = File(directory, "$mediaId.$rawExtension")
        // The file is written before the database row. If the upsert throws, the file stays on
        // disk and the client gets the 500 from handleClient.
        localFile.writeBytes(request.bodyBytes)

        // Media bawaan dihapus saat media lokal pertama diunggah.
        val existingMedia = database.getMediaItems()
        // The default item is left out of the sort-order and re-upload calculations, so it never
        // pushes real media down the list.
        val existingNonDefault = existingMedia.filter { it.id != TvMediaStorage.DEFAULT_MEDIA_ID }
        // New items go after the highest existing order: orders 0 and 3 give 4, and no items give
        // 0.
        val nextSortOrder = (existingNonDefault.maxOfOrNull { it.sortOrder } ?: -1) + 1
        // A re-upload of an existing id keeps that item's sort order instead of moving to the end.
        val previous = existingNonDefault.firstOrNull { it.id == mediaId }
        val legacyDefault = existingMedia.firstOrNull { it.id == TvMediaStorage.DEFAULT_MEDIA_ID }
        // The size is read back from the file just written, the checksum is taken over the
        // received bytes, and the playlist version is copied, not raised.
        database.upsertMediaItem(
            LocalMediaItem(
                id = mediaId,
                name = originalFilename,
                mediaType = type,
                mimeType = mimeType,
                originalFilename = originalFilename,
                localPath = localFile.absolutePath,
                sizeBytes = localFile.length(),
                durationSeconds = durationSeconds,
                sortOrder = previous?.sortOrder ?: nextSortOrder,
                width = width,
                height = height,
                checksumSha256 = sha256Hex(request.bodyBytes),
                isActive = true,
                playlistVersion = database.getPlaylistState().playlistVersion,
                updatedAtMs = System.currentTimeMillis()
            )
        )
        // A re-upload under another extension replaces the earlier file, which is deleted here.
        if (previous != null && previous.localPath != localFile.absolutePath) {
            try { File(previous.localPath).delete() } catch (_: Exception) {}
        }
        // The default item is removed only when this upload is the first non-default media. Both
        // removals ignore errors, so a leftover default never fails the upload.
        if (existingNonDefault.isEmpty() && legacyDefault != null) {
            try { database.deleteMediaItem(TvMediaStorage.DEFAULT_MEDIA_ID) } catch (_: Exception) {}
            try { File(legacyDefault.localPath).delete() } catch (_: Exception) {}
        }
        // Called after every database and file change above, so the listener sees the finished
        // media list.
        onOperationalDataChanged()
        return jsonResponse(200, JSONObject().put("success", true).put("id", mediaId).put("size_bytes", localFile.length()))
    }

    // Removes one media item and its file. If that leaves no media other than the default, the
    // default file and row are recreated so the player still has something to show.
    private fun handleMediaDelete(request: HttpRequest): HttpResponse {
        val mediaId = request.path.removePrefix("/v1/media/").trim()
        // Same id rule as upload: non-empty and free of slashes.
        if (mediaId.isBlank() || mediaId.contains('/')) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_media_id"))
        }
        val existing = database.getMediaItems().firstOrNull { it.id == mediaId }
            ?: return jsonResponse(404, JSONObject().put("success", false).put("error", "media_not_found"))
        // The file is deleted before the row, and a failed delete is ignored, so the row is still
        // removed.
        try { File(existing.localPath).delete() } catch (_: Exception) {}
        database.deleteMediaItem(mediaId)
        // Pastikan pemutar tidak kehabisan aset jika seluruh media operasional
        // telah dihapus.
        if (database.getMediaItems().none { it.id != TvMediaStorage.DEFAULT_MEDIA_ID }) {
            // When ensureDefaultMediaFile returns null, no fallback row is added and the media
            // list stays empty.
            val fallback = mediaStorage.ensureDefaultMediaFile()
            if (fallback != null) {
                val file = File(fallback.localPath)
                // The fallback row gets order 0, zero dimensions and an empty checksum. It reuses
                // the current playlist version without raising it.
                database.upsertMediaItem(
                    LocalMediaItem(
                        id = fallback.id,
                        name = "Default Media",
                        mediaType = fallback.mediaType,
                        mimeType = "image/webp",
                        originalFilename = "default_media.webp",
                        localPath = fallback.localPath,
                        sizeBytes = file.length(),
                        durationSeconds = fallback.durationSeconds,
                        sortOrder = 0,
                        width = 0,
                        height = 0,
                        checksumSha256 = "",
                        isActive = true,
                        playlistVersion = database.getPlaylistState().playlistVersion,
                        updatedAtMs = System.currentTimeMillis()
                    )
                )
            }
        }
        // Called on every successful delete, whether or not a fallback was added.
        onOperationalDataChanged()
        return jsonResponse(200, JSONObject().put("success", true).put("id", mediaId))
    }

    // Makes a JPEG preview of a stored media item, taken from the video's first frame or from the
    // decoded image.
    private fun handleMediaThumbnail(request: HttpRequest): HttpResponse {
        // The id is the path between /v1/media/ and /thumbnail. There is no slash check here,
        // because the id is only matched exactly against database ids.
        val mediaId = request.path
            .removePrefix("/v1/media/")
            .removeSuffix("/thumbnail")
            .trim()
        val item = database.getMediaItems().firstOrNull { it.id == mediaId }
            ?: return jsonResponse(404, JSONObject().put("success", false).put("error", "media_not_found"))
        val file = File(item.localPath)
        // A database row whose file is missing gets its own error, separate from an unknown id.
        if (!file.exists()) {
            return jsonResponse(404, JSONObject().put("success", false).put("error", "media_file_not_found"))
        }
        val bitmap = try {
            // Video is chosen by media type, in any letter case; everything else is decoded as an
            // image file.
            if (item.mediaType.equals("VIDEO", ignoreCase = true)) {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(file.absolutePath)
                    // Takes the frame at time 0, or the nearest sync frame to it. The retriever is
                    // released in finally even when decoding throws.
                    retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally {
                    retriever.release()
                }
            } else {
                BitmapFactory.decodeFile(file.absolutePath)
            }
        } catch (_: Exception) {
            null
        } ?: return jsonResponse(404, JSONObject().put("success", false).put("error", "thumbnail_unavailable"))

        val output = ByteArrayOutputStream()
        // The full-size bitmap is compressed at quality 82 with no scaling. It is recycled
        // afterwards, since its bytes are already in the output stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
        bitmap.recycle()
        return binaryResponse(200, "image/jpeg", output.toByteArray())
    }

    // Returns identifiers and version counters, not content, so a remote can tell which sections
    // changed since its last fetch. iqomah_version comes from the iqomah settings' prayerVersion,
    // which shares one counter with the prayer adjustments.
    private fun handleStatus(): HttpResponse {
        val profile = database.getMosqueProfile()
        val template = database.getTemplateSettings()
        val runningText = database.getRunningTextSettings()
        val prayerAdjustments = database.getPrayerAdjustments()
        val iqomah = database.getIqomahSettings()
        val playlist = database.getPlaylistState()
        return jsonResponse(
            200,
            JSONObject()
                .put("success", true)
                .put("service", "masjid-tv-local")
                .put("api_version", 1)
                .put("player_id", playerIdProvider().trim())
                .put("mosque_public_id", profile.mosquePublicId)
                .put("mosque_name", profile.name)
                .put("template", template.selectedTemplate)
                .put("template_version", template.templateVersion)
                .put("running_text_count", database.getRunningTexts().size)
                .put("running_text_version", runningText.runningTextVersion)
                .put("prayer_version", prayerAdjustments.prayerVersion)
                .put("iqomah_version", iqomah.prayerVersion)
                .put("playlist_version", playlist.playlistVersion)
        )
    }

    // Returns the saved running-text settings and every item. A blank start or end time is sent as
    // JSON null instead of an empty string.
    private fun handleRunningTextGet(): HttpResponse {
        val settings = database.getRunningTextSettings()
        val items = database.getRunningTexts()
        val array = JSONArray()
        for (item in items) {
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("text_content", item.textContent)
                    .put("sort_order", item.sortOrder)
                    .put("speed", item.speed)
                    .put("starts_at", item.startsAt.ifBlank { JSONObject.NULL })
                    .put("ends_at", item.endsAt.ifBlank { JSONObject.NULL })
                    .put("is_active", item.isActive)
                    .put("running_text_version", item.runningTextVersion)
                    .put("updated_at_ms", item.updatedAtMs)
            )
        }
        return jsonResponse(
            200,
            JSONObject()
                .put("success", true)
                .put("speed", settings.speed)
                .put("running_text_version", settings.runningTextVersion)
                .put("items", array)
        )
    }

    // Switches between the two layouts. The template settings and the config versions get the same
    // new version, and only then is the request id recorded.
    private fun handleTemplate(request: HttpRequest): HttpResponse {
        val body = request.jsonBodyOrNull() ?: return invalidJson()
        val requestId = validateRequestId(body) ?: return invalidRequestId()
        if (isDuplicateRequest(requestId)) {
            val settings = database.getTemplateSettings()
            // A repeated request_id returns the settings currently stored, not the ones that
            // request once asked for.
            return jsonResponse(200, JSONObject().put("success", true).put("duplicate", true).put("selected_template", settings.selectedTemplate).put("template_version", settings.templateVersion))
        }
        val selectedTemplate = body.optString("selected_template").trim()
        // optString turns a JSON number into text, so both "1" and 1 are accepted, while "3" or a
        // missing value gets 422.
        if (selectedTemplate !in setOf("1", "2")) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_template"))
        }

        val current = database.getTemplateSettings()
        val version = nextVersion(current.templateVersion)
        database.saveTemplateSettings(
            current.copy(
                selectedTemplate = selectedTemplate,
                templateVersion = version,
                updatedAtMs = System.currentTimeMillis()
            )
        )
        updateConfigVersions(templateVersion = version)
        markRequestHandled(requestId)
        onOperationalDataChanged()
        return jsonResponse(200, JSONObject().put("success", true).put("request_id", requestId).put("selected_template", selectedTemplate).put("template_version", version))
    }

    // Replaces the running-text list as a whole. The items in this request are turned into rows
    // that all carry one new version and time stamp, then saved with the speed in a single
    // database call.
    private fun handleRunningText(request: HttpRequest): HttpResponse {
        val body = request.jsonBodyOrNull() ?: return invalidJson()
        val requestId = validateRequestId(body) ?: return invalidRequestId()
        if (isDuplicateRequest(requestId)) {
            val settings = database.getRunningTextSettings()
            return jsonResponse(200, JSONObject().put("success", true).put("duplicate", true).put("running_text_version", settings.runningTextVersion))
        }
        val current = database.getRunningTextSettings()
        // A missing speed keeps the current one; a non-numeric value also falls back to it through
        // optInt's default.
        val speed = if (body.has("speed")) body.optInt("speed", current.speed) else current.speed
        if (speed !in 1..300) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_running_text_speed"))
        }
        // A missing items array counts as empty, so the rows handed to replaceRunningTexts are
        // empty too.
        val items = body.optJSONArray("items") ?: JSONArray()
        // The limit counts raw entries, so 101 entries are rejected even if some of them would be
        // skipped below.
        if (items.length() > 100) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "too_many_running_text_items"))
        }
        val version = nextVersion(current.runningTextVersion)
        val now = System.currentTimeMillis()
        val rows = mutableListOf<LocalRunningTextItem>()
        // index is the position in the incoming array, counting skipped entries, so default ids
        // and sort orders follow the client's positions.
        for (index in 0 until items.length()) {
            // Entries that are not JSON objects are skipped.
            val item = items.optJSONObject(index) ?: continue
            // text_content wins over text. An item with neither, or only whitespace, is dropped.
            val text = firstNonBlank(item.optString("text_content"), item.optString("text")).trim()
            if (text.isBlank()) continue
            rows.add(
                LocalRunningTextItem(
                    id = item.optString("id").trim().ifBlank { "remote-$version-$index" },
                    textContent = text.take(1000),
                    sortOrder = item.optInt("sort_order", index),
                    speed = item.optInt("speed", speed).coerceIn(1, 300),
                    startsAt = item.optString("starts_at").trim().take(64),
                    endsAt = item.optString("ends_at").trim().take(64),
                    isActive = if (item.has("is_active")) item.optBoolean("is_active", true) else true,
                    runningTextVersion = version,
                    updatedAtMs = now
                )
            )
        }
        database.replaceRunningTexts(
            LocalRunningTextSettings(speed, version, now),
            rows
        )
        updateConfigVersions(runningTextVersion = version)
        markRequestHandled(requestId)
        onOperationalDataChanged()
        // item_count counts only the rows kept after skipping, which may be fewer than the entries
        // sent.
        return jsonResponse(200, JSONObject().put("success", true).put("request_id", requestId).put("running_text_version", version).put("item_count", rows.size))
    }

    // Updates iqomah waiting minutes for the five prayers. Fields the request leaves out keep
    // their stored values, and the whole set is checked before anything is saved.
    private fun handleIqomah(request: HttpRequest): HttpResponse {
        val body = request.jsonBodyOrNull() ?: return invalidJson()
        val requestId = validateRequestId(body) ?: return invalidRequestId()
        if (isDuplicateRequest(requestId)) {
            val settings = database.getIqomahSettings()
            return jsonResponse(200, JSONObject().put("success", true).put("duplicate", true).put("prayer_version", settings.prayerVersion))
        }
        val current = database.getIqomahSettings()
        // Each prayer accepts an English key or a local alias; the first key present wins, as
        // intFromAliases shows.
        val fajr = intFromAliases(body, current.fajr, "fajr", "subuh")
        val dhuhr = intFromAliases(body, current.dhuhr, "dhuhr", "dzuhur")
        val asr = intFromAliases(body, current.asr, "asr", "ashar")
        val maghrib = intFromAliases(body, current.maghrib, "maghrib")
        val isha = intFromAliases(body, current.isha, "isha", "isya")
        val values = listOf(fajr, dhuhr, asr, maghrib, isha)
        // Every value, sent or kept, must be 0 to 120 minutes inclusive; one bad value rejects the
        // whole request.
        if (values.any { it !in 0..120 }) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_iqomah_minutes"))
        }
        // The new version comes after the higher of this and the adjustments' prayer version, so
        // the two sections share one rising counter.
        val version = nextVersion(maxOf(current.prayerVersion, database.getPrayerAdjustments().prayerVersion))
        database.saveIqomahSettings(
            current.copy(
                fajr = fajr,
                dhuhr = dhuhr,
                asr = asr,
                maghrib = maghrib,
                isha = isha,
                countdownEnabled = if (body.has("countdown_enabled")) body.optBoolean("countdown_enabled", current.countdownEnabled) else current.countdownEnabled,
                prayerVersion = version,
                updatedAtMs = System.currentTimeMillis()
            )
        )
        updateConfigVersions(prayerVersion = version)
        markRequestHandled(requestId)
        onOperationalDataChanged()
        return jsonResponse(200, JSONObject().put("success", true).put("request_id", requestId).put("prayer_version", version))
    }

    // Updates the per-prayer minute offsets plus the calculation method, asr method and imsak lead
    // time, with the same alias handling as the iqomah handler.
    private fun handlePrayerAdjustments(request: HttpRequest): HttpResponse {
        val body = request.jsonBodyOrNull() ?: return invalidJson()
        val requestId = validateRequestId(body) ?: return invalidRequestId()
        if (isDuplicateRequest(requestId)) {
            val settings = database.getPrayerAdjustments()
            return jsonResponse(200, JSONObject().put("success", true).put("duplicate", true).put("prayer_version", settings.prayerVersion))
        }
        val current = database.getPrayerAdjustments()
        val fajr = intFromAliases(body, current.fajr, "fajr", "subuh")
        val sunrise = intFromAliases(body, current.sunrise, "sunrise", "syuruq")
        val dhuha = intFromAliases(body, current.dhuha, "dhuha")
        val dhuhr = intFromAliases(body, current.dhuhr, "dhuhr", "dzuhur")
        val asr = intFromAliases(body, current.asr, "asr", "ashar")
        val maghrib = intFromAliases(body, current.maghrib, "maghrib")
        val isha = intFromAliases(body, current.isha, "isha", "isya")
        val values = listOf(fajr, sunrise, dhuha, dhuhr, asr, maghrib, isha)
        // Offsets must lie between -60 and 60 minutes inclusive.
        if (values.any { it !in -60..60 }) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_prayer_adjustment"))
        }
        // Uses the same shared prayer counter as handleIqomah, so neither section can go back
        // behind the other.
        val version = nextVersion(maxOf(current.prayerVersion, database.getIqomahSettings().prayerVersion))
        database.savePrayerAdjustments(
            current.copy(
                calculationMethod = body.optString("calculation_method", current.calculationMethod).trim().ifBlank { current.calculationMethod },
                asrMethod = body.optString("asr_method", current.asrMethod).trim().ifBlank { current.asrMethod },
                imsakMinutesBeforeFajr = body.optInt("imsak_minutes_before_fajr", current.imsakMinutesBeforeFajr).coerceIn(0, 120),
                fajr = fajr,
                sunrise = sunrise,
                dhuha = dhuha,
                dhuhr = dhuhr,
                asr = asr,
                maghrib = maghrib,
                isha = isha,
                prayerVersion = version,
                updatedAtMs = System.currentTimeMillis()
            )
        )
        updateConfigVersions(prayerVersion = version)
        markRequestHandled(requestId)
        onOperationalDataChanged()
        return jsonResponse(200, JSONObject().put("success", true).put("request_id", requestId).put("prayer_version", version))
    }

    // Builds today's schedule as the TV sees it. The date comes from a clock corrected by the last
    // server capture, read in the mosque's zone, and it selects the stored prayer day. The stored
    // times are shifted by the saved offsets, and the iqomah minutes are added to the five
    // prayers.
    private fun handlePrayerSchedule(): HttpResponse {
        val clockState = database.getClockState()
        // The zone comes from the clock state, else from the first stored prayer day, else
        // Asia/Jakarta.
        val tvTimezone = clockState.timezone.ifBlank {
            database.getPrayerDays().firstOrNull()?.timezone ?: "Asia/Jakarta"
        }
        // An unparsable zone id falls back to Asia/Jakarta instead of failing the request.
        val tvZoneId = runCatching { ZoneId.of(tvTimezone) }.getOrElse { ZoneId.of("Asia/Jakarta") }
        
        // Ambil waktu saat ini sesuai jam server
        val currentTimestampMs = if (clockState.serverEpochMs > 0 && clockState.serverCapturedAtMs > 0) {
            // Example: server time 1,000,000 ms captured when the local clock read 400,000; if the
            // local clock now reads 460,000, current time is 1,060,000. A local clock that moved
            // backwards counts as 0 ms elapsed.
            val elapsedMs = (System.currentTimeMillis() - clockState.serverCapturedAtMs).coerceAtLeast(0L)
            clockState.serverEpochMs + elapsedMs
        } else {
            System.currentTimeMillis()
        }
        
        // Konversi ke LocalDate sesuai zona waktu masjid (TV)
        val todayInTv = Instant.ofEpochMilli(currentTimestampMs)
            .atZone(tvZoneId)
            .toLocalDate()
            .toString()

        // The key is the ISO date string, such as yyyy-MM-dd, produced by LocalDate.toString.
        val day = database.getPrayerDay(todayInTv)
        val adjustments = database.getPrayerAdjustments()
        val iqomah = database.getIqomahSettings()

        // A missing day is reported with HTTP 200 and success false, not with an error status.
        if (day == null) {
            val errorMsg = "Gagal mengambil data jadwal shalat dari TV."
            return jsonResponse(
                200,
                JSONObject()
                    .put("success", false)
                    .put("error", errorMsg)
            )
        }

        // Times are read as H:mm, so one- or two-digit hours both work, and written back as HH:mm.
        // Adding minutes wraps at midnight: "23:50" plus 20 gives "00:10". Blank text, "--:--" or
        // any other shape gives "--:--".
        fun adjustTime(time: String, minutes: Int): String {
            if (time.isBlank() || time == "--:--") return "--:--"
            return try {
                LocalTime.parse(time, DateTimeFormatter.ofPattern("H:mm"))
                    .plusMinutes(minutes.toLong())
                    .format(DateTimeFormatter.ofPattern("HH:mm"))
            } catch (e: Exception) {
                "--:--"
            }
        }

        val prayers = JSONArray()
        
        // Adds one entry to the prayers array. Only the five obligatory prayers get iqomah
        // minutes; imsak, sunrise and dhuha get JSON null.
        fun addPrayerItem(key: String, label: String, baseTime: String, adjMinutes: Int, iqomahMinutes: Int? = null) {
            prayers.put(
                JSONObject()
                    .put("key", key)
                    .put("label", label)
                    .put("time", adjustTime(baseTime, adjMinutes))
                    .put("iqomah_minutes", iqomahMinutes ?: JSONObject.NULL)
            )
        }

        // Imsak is computed from the stored fajr time minus the lead time, without the fajr
        // offset: fajr "04:30" with a 10-minute lead gives "04:20".
        addPrayerItem("imsak", "Imsak", day.fajr, -adjustments.imsakMinutesBeforeFajr)
        addPrayerItem("fajr", "Subuh", day.fajr, adjustments.fajr, iqomah.fajr)
        addPrayerItem("sunrise", "Syuruq", day.sunrise, adjustments.sunrise)
        // When the stored dhuha time is missing, it is taken as sunrise plus 30 minutes, and the
        // dhuha offset is still applied after that: sunrise "5:45" gives "06:15", and an offset of
        // +2 then gives "06:17".
        val dhuhaBaseTime = if (day.dhuha.isBlank() || day.dhuha == "--:--") {
            // Fallback calculation: Sunrise + 30 minutes
            try {
                val sunriseTime = LocalTime.parse(day.sunrise, DateTimeFormatter.ofPattern("H:mm"))
                sunriseTime.plusMinutes(30).format(DateTimeFormatter.ofPattern("HH:mm"))
            } catch (_: Exception) {
                "--:--"
            }
        } else {
            day.dhuha
        }
        addPrayerItem("dhuha", "Dhuha", dhuhaBaseTime, adjustments.dhuha)
        addPrayerItem("dhuhr", "Dzuhur", day.dhuhr, adjustments.dhuhr, iqomah.dhuhr)
        addPrayerItem("asr", "Ashar", day.asr, adjustments.asr, iqomah.asr)
        addPrayerItem("maghrib", "Maghrib", day.maghrib, adjustments.maghrib, iqomah.maghrib)
        addPrayerItem("isha", "Isya", day.isha, adjustments.isha, iqomah.isha)

        // Along with the adjusted times, the raw offsets and settings are returned, so a remote
        // can show and edit them.
        return jsonResponse(
            200,
            JSONObject()
                .put("success", true)
                .put("date", day.dateKey)
                .put("date_label", day.dateLabel)
                .put("timezone", tvTimezone)
                .put("calculation_method", adjustments.calculationMethod)
                .put("asr_method", adjustments.asrMethod)
                .put("imsak_minutes_before_fajr", adjustments.imsakMinutesBeforeFajr)
                .put("countdown_enabled", iqomah.countdownEnabled)
                .put("fajr_adjustment", adjustments.fajr)
                .put("sunrise_adjustment", adjustments.sunrise)
                .put("dhuha_adjustment", adjustments.dhuha)
                .put("dhuhr_adjustment", adjustments.dhuhr)
                .put("asr_adjustment", adjustments.asr)
                .put("maghrib_adjustment", adjustments.maghrib)
                .put("isha_adjustment", adjustments.isha)
                .put("prayers", prayers)
        )
    }

    // Starts a simulated prayer sequence. A runtime state with a new command id and an end time
    // based on the prayer's iqomah minutes is stored, then onPrayerSimulationChanged is called.
    private fun handlePrayerSimulation(request: HttpRequest): HttpResponse {
        val body = request.jsonBodyOrNull() ?: return invalidJson()
        val requestId = validateRequestId(body) ?: return invalidRequestId()
        if (isDuplicateRequest(requestId)) {
            // A repeated request_id returns only the duplicate flag, with no command id or times.
            return jsonResponse(200, JSONObject().put("success", true).put("duplicate", true))
        }
        val prayerKey = body.optString("prayer_key", "").trim().lowercase(Locale.US)
        // Only the five obligatory prayer keys are accepted; the key is trimmed and lower-cased
        // first.
        if (prayerKey !in setOf("fajr", "dhuhr", "asr", "maghrib", "isha")) {
            return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_prayer_key"))
        }

        val iqomah = database.getIqomahSettings()
        val minutes = when (prayerKey) {
            "fajr" -> iqomah.fajr
            "dhuhr" -> iqomah.dhuhr
            "asr" -> iqomah.asr
            "maghrib" -> iqomah.maghrib
            else -> iqomah.isha
        }.coerceIn(0, 120)
        val startedAt = System.currentTimeMillis()
        // The run lasts the iqomah minutes plus 440 seconds: 10 minutes gives startedAt + (600 +
        // 440) × 1000 = startedAt + 1,040,000 ms.
        val expiresAt = startedAt + ((minutes * 60L) + 440L) * 1000L
        // Each accepted request gets a fresh random command id.
        val commandId = UUID.randomUUID().toString()
        // The state is built positionally from the command id, fixed literals, the prayer key,
        // false, and startedAt (used twice) around expiresAt.
        database.saveRuntimeState(
            LocalRuntimeState(
                commandId,
                "FULL",
                prayerKey,
                "NORMAL",
                false,
                startedAt,
                expiresAt,
                startedAt
            )
        )
        markRequestHandled(requestId)
        onPrayerSimulationChanged()
        return jsonResponse(
            200,
            JSONObject()
                .put("success", true)
                .put("request_id", requestId)
                .put("command_id", commandId)
                .put("started_at_epoch_ms", startedAt)
                .put("expires_at_epoch_ms", expiresAt)
        )
    }

    // Writes new section versions into the shared config versions. Only the arguments given
    // replace stored values, while configVersion is raised on every call, so any change to any
    // section moves it forward.
    private fun updateConfigVersions(
        prayerVersion: Long? = null,
        runningTextVersion: Long? = null,
        templateVersion: Long? = null
    ) {
        val current = database.getConfigVersions()
        val next = current.copy(
            prayerVersion = prayerVersion ?: current.prayerVersion,
            runningTextVersion = runningTextVersion ?: current.runningTextVersion,
            templateVersion = templateVersion ?: current.templateVersion,
            configVersion = nextVersion(current.configVersion),
            updatedAtMs = System.currentTimeMillis()
        )
        database.saveConfigVersions(next)
    }

    // Requires "Bearer <token>", with the scheme in any letter case. The SHA-256 hex of the token
    // must match the stored control hash.
    private fun isAuthorized(request: HttpRequest): Boolean {
        val authorization = request.headers["authorization"].orEmpty().trim()
        if (!authorization.startsWith("Bearer ", ignoreCase = true)) return false
        // The token is whatever follows the first space, trimmed, so "Bearer  abc" yields "abc".
        val token = authorization.substringAfter(' ').trim()
        if (token.isBlank()) return false
        val expectedHash = database.getLocalControlState().controlTokenHash.trim().lowercase(Locale.US)
        // A stored hash that is not 64 characters long, as when no credential was ever synced,
        // refuses every token.
        if (expectedHash.length != 64) return false
        val actualHash = sha256Hex(token)
        // Both hex strings are compared as ASCII bytes with MessageDigest.isEqual, which is true
        // only for equal length and content.
        return MessageDigest.isEqual(
            actualHash.toByteArray(StandardCharsets.US_ASCII),
            expectedHash.toByteArray(StandardCharsets.US_ASCII)
        )
    }

    // Records when an authorized remote last talked to the player; every other field of the
    // control state is kept.
    private fun touchRemoteSeen() {
        val current = database.getLocalControlState()
        database.saveLocalControlState(current.copy(lastRemoteSeenAtMs = System.currentTimeMillis()))
    }

    // The id must be 8 to 128 characters after trimming. A missing request_id reads as "" and
    // fails this check.
    private fun validateRequestId(body: JSONObject): String? {
        val requestId = body.optString("request_id").trim()
        return requestId.takeIf { it.length in 8..128 }
    }

    // Hashing keeps the meta key a fixed size, whatever id was sent: the prefix plus 32 hex
    // characters.
    private fun requestMetaKey(requestId: String): String {
        return "local_request_" + sha256Hex(requestId).take(32)
    }

    // Any stored value counts as handled. Nothing here ever removes these entries, so an id stays
    // a duplicate for good.
    private fun isDuplicateRequest(requestId: String): Boolean {
        return database.getMeta(requestMetaKey(requestId)) != null
    }

    private fun markRequestHandled(requestId: String) {
        database.putMeta(requestMetaKey(requestId), System.currentTimeMillis().toString())
    }

    // Versions rise by at least one and jump forward to the wall clock when it is ahead: current 5
    // with the clock at 9000 gives 9000, and current 9500 with the clock at 9000 gives 9501.
    private fun nextVersion(current: Long): Long {
        return maxOf(current + 1L, System.currentTimeMillis())
    }

    // Returns the value of the first alias present in the body, even if a later alias is also
    // present. A present but non-numeric value falls back to the default through optInt:
    // {"fajr":10,"subuh":12} gives 10.
    private fun intFromAliases(body: JSONObject, default: Int, vararg names: String): Int {
        names.forEach { name ->
            if (body.has(name)) {
                return body.optInt(name, default)
            }
        }
        return default
    }

    // Returns the first argument that is not blank, or "" when all are blank.
    private fun firstNonBlank(vararg values: String): String {
        values.forEach { value -> if (value.isNotBlank()) return value }
        return ""
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        // Each byte is masked to 0–255 and printed as two lowercase hex digits, so the result is
        // always 64 characters long.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    // Same digest over raw bytes; used for the checksum of uploaded media.
    private fun sha256Hex(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    }

    private fun invalidJson(): HttpResponse {
        return jsonResponse(400, JSONObject().put("success", false).put("error", "invalid_json"))
    }

    private fun invalidRequestId(): HttpResponse {
        return jsonResponse(422, JSONObject().put("success", false).put("error", "invalid_request_id"))
    }

    private fun acquireMulticastLock() {
        try {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            // The lock is not reference counted, so the single release in releaseMulticastLock
            // frees it however often acquire ran. Any failure just leaves no lock held.
            multicastLock = wifiManager?.createMulticastLock("MasjidTvNsd")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Exception) {
            multicastLock = null
        }
    }

    private fun releaseMulticastLock() {
        try {
            // Released only while held, so calling stop after a failed acquire does nothing here.
            if (multicastLock?.isHeld == true) multicastLock?.release()
        } catch (_: Exception) {}
        multicastLock = null
    }

    // Advertises this player over DNS-SD under SERVICE_TYPE and PORT. The listener is stored
    // before the call, so stop can unregister it even if registration then fails.
    private fun registerNsdService() {
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = buildServiceName()
            serviceType = SERVICE_TYPE
            port = PORT
        }
        val listener = NsdRegistrationListener()
        registrationListener = listener
        try {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (error: Exception) {
            Log.w(TAG, "NSD tidak dapat didaftarkan", error)
        }
    }

    // Runs of characters outside A-Z, a-z and 0-9 in the device model become single dashes; the
    // result is trimmed and cut to 24 characters. "Mi Box S" gives "MasjidTV-Mi-Box-S", and an
    // empty model gives "MasjidTV".
    private fun buildServiceName(): String {
        val model = (Build.MODEL ?: "")
            .replace(Regex("[^A-Za-z0-9]+"), "-")
            .trim('-')
            .take(24)
        return if (model.isBlank()) "MasjidTV" else "MasjidTV-$model"
    }

    // Parses exactly one HTTP/1.1 request: the request line, then headers up to a blank line, then
    // a body of Content-Length bytes. Protocol errors throw IOException, which handleClient
    // answers with 500.
    private fun readRequest(socket: Socket): HttpRequest? {
        val input = BufferedInputStream(socket.getInputStream())
        val requestLine = readAsciiLine(input) ?: return null
        if (requestLine.isBlank()) return null
        // "GET /v1/status HTTP/1.1" splits into three parts; the protocol version is never
        // checked.
        val parts = requestLine.trim().split(' ', limit = 3)
        if (parts.size < 2) throw IOException("invalid_request_line")
        val method = parts[0].uppercase(Locale.US)
        // The query string is dropped, so "/v1/live?x=1" routes the same as "/v1/live".
        val path = parts[1].substringBefore('?')
        val headers = linkedMapOf<String, String>()
        while (true) {
            // Header lines without a colon, or with the colon first, are ignored. A repeated
            // header name keeps its last value.
            val line = readAsciiLine(input) ?: break
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            if (separator > 0) {
                headers[line.substring(0, separator).trim().lowercase(Locale.US)] = line.substring(separator + 1).trim()
            }
        }
        // A missing or non-numeric Content-Length means no body is read.
        val contentLength = headers["content-length"]?.toIntOrNull() ?: 0
        // Lengths are capped at MAX_BODY_BYTES before the array is allocated, because the whole
        // body is held in memory.
        if (contentLength < 0 || contentLength > MAX_BODY_BYTES) {
            throw IOException("request_body_too_large")
        }
        val bodyBytes = ByteArray(contentLength)
        var readTotal = 0
        // Reads until the declared length is reached; a stream that ends early throws
        // EOFException.
        while (readTotal < contentLength) {
            val read = input.read(bodyBytes, readTotal, contentLength - readTotal)
            if (read < 0) throw EOFException("unexpected_end_of_body")
            readTotal += read
        }
        val contentType = headers["content-type"].orEmpty().lowercase(Locale.US)
        // The body is decoded as UTF-8 text only for JSON or a missing content type; other types
        // keep only the bytes and leave the text empty.
        val body = if (contentType.contains("json") || contentType.isBlank()) {
            String(bodyBytes, StandardCharsets.UTF_8)
        } else {
            ""
        }
        return HttpRequest(method, path, headers, body, bodyBytes)
    }

    // Reads one line byte by byte without reading ahead, so the body stays in the stream for
    // readRequest.
    private fun readAsciiLine(input: BufferedInputStream): String? {
        val buffer = ArrayList<Byte>()
        var previous = -1
        while (true) {
            val value = input.read()
            // At end of stream, an empty buffer gives null and partial content is returned as a
            // line.
            if (value < 0) return if (buffer.isEmpty()) null else break
            // Only CR LF ends a line: the CR is removed from the buffer, and a bare LF stays in
            // the line.
            if (previous == '\r'.code && value == '\n'.code) {
                if (buffer.isNotEmpty()) buffer.removeAt(buffer.lastIndex)
                break
            }
            buffer.add(value.toByte())
            // Lines longer than 8192 bytes are rejected, which bounds the memory one header can
            // take.
            if (buffer.size > 8192) throw IOException("header_line_too_long")
            previous = value
        }
        // Decoded as US-ASCII, so any byte above 127 becomes a replacement character.
        return String(buffer.toByteArray(), StandardCharsets.US_ASCII)
    }

    private fun writeResponse(socket: Socket, response: HttpResponse) {
        // Binary replies carry their own bytes; otherwise the text body is encoded as UTF-8, so
        // Content-Length counts bytes, not characters.
        val bodyBytes = response.bodyBytes ?: response.body.toByteArray(StandardCharsets.UTF_8)
        // Codes without their own reason phrase, such as 500, get "Internal Server Error"; the
        // numeric code is still sent as given.
        val reason = when (response.statusCode) {
            200 -> "OK"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            409 -> "Conflict"
            422 -> "Unprocessable Entity"
            else -> "Internal Server Error"
        }
        val header = buildString {
            append("HTTP/1.1 ").append(response.statusCode).append(' ').append(reason).append("\r\n")
            append("Content-Type: ").append(response.contentType).append("\r\n")
            append("Content-Length: ").append(bodyBytes.size).append("\r\n")
            append("Cache-Control: no-store\r\n")
            // Each socket serves one request, so the reply tells the client the connection will
            // close.
            append("Connection: close\r\n")
            append("\r\n")
        }
        // Closing the buffered stream also closes the socket's output stream, which ends the
        // connection once the reply is flushed.
        BufferedOutputStream(socket.getOutputStream()).use { output ->
            output.write(header.toByteArray(StandardCharsets.US_ASCII))
            output.write(bodyBytes)
            output.flush()
        }
    }

    // Every JSON reply is sent as UTF-8 JSON text.
    private fun jsonResponse(statusCode: Int, body: JSONObject): HttpResponse {
        return HttpResponse(statusCode, body.toString(), "application/json; charset=utf-8")
    }

    // The text body is left empty because writeResponse sends bodyBytes whenever it is set.
    private fun binaryResponse(statusCode: Int, contentType: String, body: ByteArray): HttpResponse {
        return HttpResponse(statusCode, "", contentType, body)
    }

    // Parsed request. Header keys are lower-case, and bodyBytes holds the raw body even when body
    // text was left empty.
    private data class HttpRequest(
        val method: String,
        val path: String,
        val headers: Map<String, String>,
        val body: String,
        val bodyBytes: ByteArray = body.toByteArray(StandardCharsets.UTF_8)
    ) {
        /**
         * An empty or blank body gives an empty object, so a request with no body reaches
         * request_id validation; malformed JSON gives null, which handlers turn into 400
         * invalid_json.
         */
        fun jsonBodyOrNull(): JSONObject? {
            if (body.isBlank()) return JSONObject()
            return try { JSONObject(body) } catch (_: Exception) { null }
        }
    }

    // Reply to send; bodyBytes, when present, replaces body on the wire.
    private data class HttpResponse(
        val statusCode: Int,
        val body: String,
        val contentType: String = "application/json; charset=utf-8",
        val bodyBytes: ByteArray? = null
    )

    companion object {
        private const val TAG = "TvRemoteCommandServer"
        const val PORT = 8765
        const val SERVICE_TYPE = "_masjidtv._tcp"
        /**
         * Read timeout per client socket, in milliseconds.
         */
        private const val SOCKET_TIMEOUT_MS = 12_000
        /**
         * 60 MiB, that is 62,914,560 bytes, the largest body readRequest accepts.
         */
        private const val MAX_BODY_BYTES = 60 * 1024 * 1024
        /**
         * Part of the token derivation in syncControlCredential. Changing it changes every derived
         * bearer token, so tokens remotes already hold stop matching.
         */
        private const val LOCAL_CONTROL_PREFIX = "masjid-tv-local-control-v1|"
    }
}
