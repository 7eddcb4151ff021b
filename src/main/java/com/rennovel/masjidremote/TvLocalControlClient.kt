/*
 * Finds a TV player on the local network and drives its HTTP control API under /v1. Discovery
 * tries the saved host first. It then browses DNS-SD for SERVICE_TYPE while holding a multicast
 * lock, and finally probes .1 to .254 on each local Wi-Fi or Ethernet IPv4 prefix; a candidate
 * counts only after an unauthenticated /v1/health reply. connect checks a bearer token against
 * /v1/status and stores the endpoint in private SharedPreferences, the only state the methods
 * share, and a 401 from requestJson wipes it. Every call blocks on sockets, latches or sleeps, so
 * it belongs off the main thread.
 */
package com.rennovel.masjidremote

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.SystemClock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * When expectedMosquePublicId is non-blank, connect and ensureConnected reject a TV whose reported
 * mosque id differs, ignoring case; a blank id on either side is accepted.
 */
class TvLocalControlClient(
    context: Context,
    private val expectedMosquePublicId: String = ""
) {
    /**
     * Holding the application context keeps the client from retaining whatever Activity or Service
     * created it.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Lazy, so the NSD system service is fetched only when discoverServices or resolveService
     * first runs.
     */
    private val nsdManager: NsdManager by lazy {
        appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    }

    /**
     * True only when host, a positive port, player id and token are all stored; the TV is not
     * contacted.
     */
    fun hasSavedEndpoint(): Boolean = loadEndpoint() != null

    fun getSavedPlayerId(): String {
        return prefs.getString(KEY_PLAYER_ID, "")?.trim().orEmpty()
    }

    /**
     * With a non-blank expectedPlayerId, the first TV reporting that id is returned. With a blank
     * one, exactly one healthy TV must turn up or an IOException is thrown. timeoutMs bounds the
     * NSD browse and whatever subnet scan follows, though not the resolve loop.
     */
    fun discoverTv(
        expectedPlayerId: String? = null,
        timeoutMs: Long = DISCOVERY_TIMEOUT_MS
    ): TvDiscoveredTv {
        val expected = expectedPlayerId?.trim().orEmpty()
        val savedHost = prefs.getString(KEY_HOST, "")?.trim().orEmpty()
        val savedPort = prefs.getInt(KEY_PORT, DEFAULT_PORT)
        // The saved host is tried only if no player is expected or the saved player id matches. A
        // probe failure or a different player falls through silently to network discovery.
        if (savedHost.isNotBlank() && (expected.isBlank() || getSavedPlayerId().equals(expected, true))) {
            try {
                val healthy = probeHealth(savedHost, savedPort)
                if (healthy != null && (expected.isBlank() || healthy.playerId.equals(expected, true))) {
                    return healthy
                }
            } catch (_: Exception) {
            }
        }

        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        var multicastLock: WifiManager.MulticastLock? = null
        try {
            // Without the lock, Wi-Fi may filter the multicast that mDNS browsing relies on.
            // Non-reference-counted means the single release in finally frees it however often it
            // was acquired. An acquire failure is ignored and discovery proceeds anyway.
            multicastLock = wifiManager?.createMulticastLock("MasjidRemoteNsd")
            multicastLock?.setReferenceCounted(false)
            try {
                multicastLock?.acquire()
            } catch (_: Exception) {
            }

            // The deadline is fixed before browsing, so the subnet scan only gets the time left
            // over. Example: with 12000 ms, a 6500 ms browse, a 1200 ms start wait and one 3500 ms
            // resolve leave about 800 ms, and the scan is skipped.
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            val healthyTvs = linkedMapOf<String, TvDiscoveredTv>()
            // Caps the browse sleep at 6.5 s even for larger timeouts, so some budget can remain
            // for the scan.
            val serviceBudget = timeoutMs.coerceAtMost(6_500L)
            val services = discoverServices(serviceBudget)
            for (service in services) {
                val resolved = try {
                    resolveService(service)
                } catch (_: Exception) {
                    null
                } ?: continue
                val host = resolved.host?.hostAddress?.trim().orEmpty()
                if (host.isBlank()) {
                    continue
                }
                // A resolve that reports no positive port falls back to DEFAULT_PORT, the same
                // port the subnet scan probes.
                val port = if (resolved.port > 0) resolved.port else DEFAULT_PORT
                val discovered = try {
                    probeHealth(host, port)
                } catch (_: Exception) {
                    null
                } ?: continue
                // With an expected id, non-matching TVs are neither returned nor collected, so
                // healthyTvs stays empty in that mode.
                if (expected.isNotBlank() && discovered.playerId.equals(expected, true)) {
                    return discovered
                }
                if (expected.isBlank()) {
                    // Keyed by player id, so one TV advertised under two service names counts
                    // once, and the later host overwrites the earlier one.
                    healthyTvs[discovered.playerId] = discovered
                }
            }

            if (expected.isBlank() && healthyTvs.size == 1) {
                return healthyTvs.values.first()
            }

            // Two or more TVs found without an expected player ID end in the error below; the
            // subnet scan would return whichever answers first.
            val remaining = deadline - SystemClock.elapsedRealtime()
            // With an expected id, healthyTvs is always empty here, so the scan runs whenever more
            // than a second of budget remains.
            if (remaining > 1_000L && healthyTvs.isEmpty()) {
                scanLocalSubnets(expected, remaining)?.let { return it }
            }

            // The expected-id case is checked first, so only the no-expected-id path can report
            // several TVs.
            if (expected.isNotBlank()) {
                throw IOException("TV belum ditemukan di jaringan lokal")
            }
            if (healthyTvs.size > 1) {
                throw IOException("Lebih dari satu TV ditemukan di jaringan lokal")
            }
            throw IOException("TV belum ditemukan di jaringan lokal")
        } finally {
            // The lock is released in finally so a thrown discovery error never leaves multicast
            // reception held.
            try {
                if (multicastLock?.isHeld == true) {
                    multicastLock.release()
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * A token shorter than 32 characters is rejected before any network call. The authenticated
     * /v1/status request proves the token works, and the mosque fields come from that reply. The
     * player id comes from the earlier health probe. Validation runs before saveEndpoint, so a TV
     * of another mosque is never persisted.
     */
    fun connect(discoveredTv: TvDiscoveredTv, controlToken: String): JSONObject {
        val token = controlToken.trim()
        if (token.length < 32) {
            throw IOException("Local control token tidak valid")
        }
        val status = rawRequestJson(
            host = discoveredTv.host,
            port = discoveredTv.port,
            method = "GET",
            path = "/v1/status",
            token = token,
            body = null
        )
        val endpoint = TvLocalEndpoint(
            host = discoveredTv.host,
            port = discoveredTv.port,
            playerId = discoveredTv.playerId,
            controlToken = token,
            mosquePublicId = status.optString("mosque_public_id").trim(),
            mosqueName = status.optString("mosque_name").trim()
        )
        validateEndpointMosque(endpoint)
        saveEndpoint(endpoint)
        return status
    }

    /**
     * Runs through requestJson, so a 401 here clears the stored connection.
     */
    fun fetchStatus(): JSONObject = requestJson(requireEndpoint(), "GET", "/v1/status", null)

    /**
     * First checks the saved endpoint via /v1/status. Any failure there is swallowed, including
     * the player and mosque mismatch exceptions thrown inside the try, and control moves on to
     * rediscovery. On that path connect applies the mosque check again through
     * validateEndpointMosque.
     */
    fun ensureConnected(): JSONObject {
        val endpoint = loadEndpoint()
        // If loadEndpoint returned null, for example because the port is missing, the player id
        // and token are read straight from prefs. After clearConnection both are blank, and the
        // checks below throw.
        val expectedPlayerId = endpoint?.playerId?.trim().orEmpty()
            .ifBlank { getSavedPlayerId() }
        val token = endpoint?.controlToken?.trim().orEmpty()
            .ifBlank { prefs.getString(KEY_TOKEN, "")?.trim().orEmpty() }
        if (endpoint != null) {
            try {
                val status = fetchStatus()
                val currentPlayerId = status.optString("player_id").trim()
                if (currentPlayerId.isNotBlank() && currentPlayerId.equals(endpoint.playerId, true)) {
                    val currentMosquePublicId = status.optString("mosque_public_id").trim()
                    val expectedMosquePublicId = expectedMosquePublicId.trim()
                    if (expectedMosquePublicId.isNotBlank() && currentMosquePublicId.isNotBlank() &&
                        !expectedMosquePublicId.equals(currentMosquePublicId, true)
                    ) {
                        throw IOException("TV bukan milik masjid yang sedang login")
                    }
                    return status
                }
                throw IOException("TV lokal tidak cocok dengan player yang tersimpan")
            } catch (_: Exception) {
            }
        }
        if (expectedPlayerId.isBlank()) {
            throw IOException("Player ID TV belum tersedia")
        }
        if (token.length < 32) {
            throw IOException("Local control token tidak tersedia atau tidak valid")
        }
        // discoverTv locates the same player, possibly at a new address, and connect re-saves it,
        // so later requireEndpoint calls see the new host.
        return connect(discoverTv(expectedPlayerId), token)
    }

    /**
     * Only positions 1 and 2 are accepted. The position is sent as a string, for example 2 becomes
     * "2".
     */
    fun updateTemplate(position: Int): JSONObject {
        if (position != 1 && position != 2) {
            throw IOException("Posisi template tidak valid")
        }
        // Every JSON PUT body built in this class gets its own random request_id.
        val body = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("selected_template", position.toString())
        return requestJson(requireEndpoint(), "PUT", "/v1/template", body)
    }

    /**
     * Like fetchStatus, updateTemplate, updateIqomah and updatePrayerAdjustments, this uses the
     * saved endpoint without calling ensureConnected, so it throws when nothing is stored.
     */
    fun fetchRunningText(): JSONObject = requestJson(requireEndpoint(), "GET", "/v1/running-text", null)

    fun updateRunningText(speed: Int, items: JSONArray): JSONObject {
        val body = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("speed", speed)
            .put("items", items)
        return requestJson(requireEndpoint(), "PUT", "/v1/running-text", body)
    }

    fun updateIqomah(values: JSONObject): JSONObject {
        // Copying through toString leaves the caller's object unchanged. A request_id already
        // present in values is overwritten.
        val body = JSONObject(values.toString())
            .put("request_id", UUID.randomUUID().toString())
        return requestJson(requireEndpoint(), "PUT", "/v1/iqomah", body)
    }

    fun updatePrayerAdjustments(values: JSONObject): JSONObject {
        val body = JSONObject(values.toString())
            .put("request_id", UUID.randomUUID().toString())
        return requestJson(requireEndpoint(), "PUT", "/v1/prayer-adjustments", body)
    }

    fun updateLive(
        liveModeActive: Boolean,
        streamUrl: String = "",
        message: String = "",
        showMessage: Boolean = false
    ): JSONObject {
        // The result is discarded. The call is made for its effect of validating or re-saving the
        // endpoint, and it runs even when the stream-URL check below then fails.
        ensureConnected()
        val normalizedStreamUrl = streamUrl.trim()
        val normalizedMessage = message.trim()
        if (liveModeActive && normalizedStreamUrl.isBlank()) {
            throw IOException("URL stream Live belum tersedia")
        }
        // When stopping, stream_url and message go out empty. show_message is true only if live
        // mode is on, the caller asked for it and the trimmed message is non-blank.
        val body = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("live_mode_active", liveModeActive)
            .put("stream_url", if (liveModeActive) normalizedStreamUrl else "")
            .put("message", if (liveModeActive) normalizedMessage else "")
            .put("show_message", liveModeActive && showMessage && normalizedMessage.isNotBlank())
        return requestJson(requireEndpoint(), "PUT", "/v1/live", body)
    }

    fun startLive(streamUrl: String, message: String = "", showMessage: Boolean = false): JSONObject =
        updateLive(true, streamUrl, message, showMessage)

    fun stopLive(): JSONObject = updateLive(false)

    fun getLocalIpv4Address(): String? {
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val ipInt = wifiManager?.connectionInfo?.ipAddress ?: 0
        if (ipInt == 0) return null
        return listOf(
            ipInt and 0xff,
            ipInt shr 8 and 0xff,
            ipInt shr 16 and 0xff,
            ipInt shr 24 and 0xff
        ).joinToString(".")
    }

    fun fetchPrayerSchedule(): JSONObject {
        ensureConnected()
        return requestJson(requireEndpoint(), "GET", "/v1/prayer-schedule", null)
    }

    /**
     * prayerKey is sent unchanged, with no check against known keys.
     */
    fun startPrayerSimulation(prayerKey: String): JSONObject {
        ensureConnected()
        val body = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("prayer_key", prayerKey)
        return requestJson(requireEndpoint(), "PUT", "/v1/prayer-simulation", body)
    }

    /**
     * Wipes the whole preferences file, token and player id included. ensureConnected then cannot
     * rediscover and throws until connect is called again.
     */
    fun clearConnection() {
        prefs.edit().clear().apply()
    }

    // ---- Media lokal ----
    fun fetchMedia(): JSONObject {
        ensureConnected()
        return requestJson(requireEndpoint(), "GET", "/v1/media", null)
    }

    /**
     * The media bytes form the raw body and the metadata travels in headers. The request goes
     * through rawRequestBinary rather than requestJson, so a 401 here throws a plain IOException
     * and leaves the saved connection in place. URLEncoder form-encodes the id, turning a space
     * into '+'.
     */
    fun uploadMedia(
        id: String,
        bytes: ByteArray,
        mediaType: String,
        mimeType: String,
        filename: String,
        width: Int,
        height: Int,
        durationSeconds: Int
    ): JSONObject {
        ensureConnected()
        return rawRequestBinary(
            endpoint = requireEndpoint(),
            method = "PUT",
            path = "/v1/media/${URLEncoder.encode(id, "UTF-8")}",
            bytes = bytes,
            headers = mapOf(
                "Content-Type" to mimeType,
                "X-Media-Type" to mediaType,
                "X-Original-Filename" to filename,
                "X-Width" to width.toString(),
                "X-Height" to height.toString(),
                "X-Duration-Seconds" to durationSeconds.toString()
            )
        )
    }

    fun deleteMedia(id: String): JSONObject {
        ensureConnected()
        return requestJson(requireEndpoint(), "DELETE", "/v1/media/${URLEncoder.encode(id, "UTF-8")}", null)
    }

    /**
     * Returns the raw bytes of a 2xx body. Any other status throws, and the saved connection is
     * kept.
     */
    fun fetchMediaThumbnail(id: String): ByteArray {
        ensureConnected()
        return rawRequestBytes(
            endpoint = requireEndpoint(),
            method = "GET",
            path = "/v1/media/${URLEncoder.encode(id, "UTF-8")}/thumbnail",
            headers = emptyMap()
        )
    }

    private fun rawRequestBinary(
        endpoint: TvLocalEndpoint,
        method: String,
        path: String,
        bytes: ByteArray,
        headers: Map<String, String>
    ): JSONObject {
        // An IPv6 literal contains colons and must be bracketed inside a URL; for example fe80::1
        // becomes [fe80::1]. Already-bracketed hosts are left alone.
        val host = endpoint.host.let { if (it.contains(":") && !it.startsWith("[")) "[$it]" else it }
        val connection = (URL("http://$host:${endpoint.port}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${endpoint.controlToken}")
            // Sets Content-Length to bytes.size and streams the array without the connection
            // buffering a second copy.
            setFixedLengthStreamingMode(bytes.size)
            // Caller headers are applied last, so mimeType becomes Content-Type. A caller header
            // with the same name would replace Accept or Authorization.
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        try {
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // errorStream can be null when an error reply has no body. The nullable use then
            // yields an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText().orEmpty() }
            if (status !in 200..299) {
                throw IOException("TV media upload gagal (HTTP $status): $raw")
            }
            // A blank success body yields an empty object. A non-JSON success body makes the
            // JSONObject constructor throw.
            return JSONObject(raw.ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    private fun rawRequestBytes(
        endpoint: TvLocalEndpoint,
        method: String,
        path: String,
        headers: Map<String, String>
    ): ByteArray {
        val host = endpoint.host.let { if (it.contains(":") && !it.startsWith("[")) "[$it]" else it }
        val connection = (URL("http://$host:${endpoint.port}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Authorization", "Bearer ${endpoint.controlToken}")
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }
        try {
            val status = connection.responseCode
            if (status in 200..299) {
                return connection.inputStream.use { it.readBytes() }
            }
            val raw = connection.errorStream?.bufferedReader(Charsets.UTF_8).use { it?.readText().orEmpty() }
            throw IOException("TV media thumbnail gagal (HTTP $status): $raw")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Probes only DEFAULT_PORT, with 240 ms connect and 420 ms read timeouts, on 24 threads.
     * Example: one prefix means 254 probes in about 11 waves; at up to 660 ms each that is roughly
     * 7 s in the worst case, so probes still pending at the deadline are abandoned.
     */
    private fun scanLocalSubnets(expectedPlayerId: String, timeoutMs: Long): TvDiscoveredTv? {
        val prefixes = localIpv4Prefixes()
        if (prefixes.isEmpty()) {
            return null
        }
        val executor = Executors.newFixedThreadPool(24)
        val completionService = ExecutorCompletionService<TvDiscoveredTv?>(executor)
        try {
            var submitted = 0
            for (prefix in prefixes) {
                for (lastOctet in 1..254) {
                    val host = "$prefix.$lastOctet"
                    submitted += 1
                    completionService.submit(Callable {
                        try {
                            val discovered = probeHealth(host, DEFAULT_PORT, 240, 420)
                                ?: return@Callable null
                            // During a scan for an expected id, a healthy TV with another id
                            // counts as no result, so the search continues.
                            if (expectedPlayerId.isNotBlank() && !discovered.playerId.equals(expectedPlayerId, true)) {
                                return@Callable null
                            }
                            discovered
                        } catch (_: Exception) {
                            null
                        }
                    })
                }
            }
            // Grants at least 1.8 s even when less was passed. discoverTv only calls this with
            // more than 1 s remaining.
            val deadline = SystemClock.elapsedRealtime() + timeoutMs.coerceAtLeast(1_800L)
            var completed = 0
            while (completed < submitted && SystemClock.elapsedRealtime() < deadline) {
                val pollTimeout = (deadline - SystemClock.elapsedRealtime())
                    .coerceAtMost(250L)
                    .coerceAtLeast(1L)
                // poll returns null after at most 250 ms with nothing finished. The loop then
                // re-checks the deadline instead of blocking on slow probes.
                val future = completionService.poll(pollTimeout, TimeUnit.MILLISECONDS) ?: continue
                completed += 1
                try {
                    val discovered = future.get()
                    if (discovered != null) {
                        // The first non-null probe wins. Completion order decides which TV is
                        // returned, not address order.
                        return discovered
                    }
                } catch (_: Exception) {
                }
            }
            return null
        } finally {
            // shutdownNow drops queued probes and attempts to interrupt running ones, so an early
            // return does not leave hundreds of probes waiting to run.
            executor.shutdownNow()
        }
    }

    private fun localIpv4Prefixes(): Set<String> {
        val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return emptySet()
        val prefixes = linkedSetOf<String>()
        connectivityManager.allNetworks.forEach { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@forEach
            val isLocalTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            if (!isLocalTransport) {
                return@forEach
            }
            val linkProperties = connectivityManager.getLinkProperties(network) ?: return@forEach
            linkProperties.linkAddresses.forEach { linkAddress ->
                val inetAddress = linkAddress.address
                if (inetAddress is Inet4Address && !inetAddress.isLoopbackAddress) {
                    val address = inetAddress.hostAddress?.trim().orEmpty()
                    val parts = address.split(".")
                    if (parts.size == 4) {
                        prefixes.add("${parts[0]}.${parts[1]}.${parts[2]}")
                    }
                }
            }
        }
        return prefixes
    }

    /**
     * No token is sent. The reply is accepted only if success is true, service matches exactly and
     * player_id is non-blank; otherwise the result is null. Network failures and non-2xx replies
     * throw, and every caller catches them. The mosque id is recorded but never used to filter
     * during discovery.
     */
    private fun probeHealth(
        host: String,
        port: Int,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS
    ): TvDiscoveredTv? {
        val health = rawRequestJson(
            host = host,
            port = port,
            method = "GET",
            path = "/v1/health",
            token = null,
            body = null,
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs
        )
        if (!health.optBoolean("success", false) || health.optString("service") != "masjid-tv-local") {
            return null
        }
        val playerId = health.optString("player_id").trim()
        if (playerId.isBlank()) {
            return null
        }
        return TvDiscoveredTv(
            host = host,
            port = port,
            playerId = playerId,
            mosquePublicId = health.optString("mosque_public_id").trim()
        )
    }

    private fun requireEndpoint(): TvLocalEndpoint {
        return loadEndpoint() ?: throw IOException("TV lokal belum terhubung")
    }

    private fun loadEndpoint(): TvLocalEndpoint? {
        val host = prefs.getString(KEY_HOST, "")?.trim().orEmpty()
        // A missing port defaults to 0 here, unlike DEFAULT_PORT in discoverTv, so an incomplete
        // record counts as no endpoint at all.
        val port = prefs.getInt(KEY_PORT, 0)
        val playerId = prefs.getString(KEY_PLAYER_ID, "")?.trim().orEmpty()
        val token = prefs.getString(KEY_TOKEN, "")?.trim().orEmpty()
        if (host.isBlank() || port <= 0 || playerId.isBlank() || token.isBlank()) {
            return null
        }
        // The mosque fields are neither trimmed nor required, so they may be empty.
        return TvLocalEndpoint(
            host = host,
            port = port,
            playerId = playerId,
            controlToken = token,
            mosquePublicId = prefs.getString(KEY_MOSQUE_PUBLIC_ID, "").orEmpty(),
            mosqueName = prefs.getString(KEY_MOSQUE_NAME, "").orEmpty()
        )
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so an immediate
     * loadEndpoint already sees the new values.
     */
    private fun saveEndpoint(endpoint: TvLocalEndpoint) {
        prefs.edit()
            .putString(KEY_HOST, endpoint.host)
            .putInt(KEY_PORT, endpoint.port)
            .putString(KEY_PLAYER_ID, endpoint.playerId)
            .putString(KEY_TOKEN, endpoint.controlToken)
            .putString(KEY_MOSQUE_PUBLIC_ID, endpoint.mosquePublicId)
            .putString(KEY_MOSQUE_NAME, endpoint.mosqueName)
            .apply()
    }

    private fun validateEndpointMosque(endpoint: TvLocalEndpoint) {
        val expectedMosquePublicId = expectedMosquePublicId.trim()
        val currentMosquePublicId = endpoint.mosquePublicId.trim()
        if (expectedMosquePublicId.isNotBlank() && currentMosquePublicId.isNotBlank() &&
            !expectedMosquePublicId.equals(currentMosquePublicId, true)
        ) {
            throw IOException("TV bukan milik masjid yang sedang login")
        }
    }

    /**
     * Only a LocalHttpException with status 401 clears the stored connection. Socket errors and
     * other statuses pass through unchanged.
     */
    private fun requestJson(
        endpoint: TvLocalEndpoint,
        method: String,
        path: String,
        body: JSONObject?
    ): JSONObject {
        return try {
            rawRequestJson(endpoint.host, endpoint.port, method, path, endpoint.controlToken, body)
        } catch (exception: LocalHttpException) {
            if (exception.statusCode == 401) {
                clearConnection()
            }
            throw exception
        }
    }

    /**
     * Builds the URL and sends the bearer header only when a token is given. A JSON body is
     * written only if present. A reply that is not valid JSON becomes an empty object, so a
     * non-2xx reply without an "error" field reports, for example, "HTTP 500".
     */
    private fun rawRequestJson(
        host: String,
        port: Int,
        method: String,
        path: String,
        token: String?,
        body: JSONObject?,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = READ_TIMEOUT_MS
    ): JSONObject {
        val requestHost = if (host.contains(":") && !host.startsWith("[")) {
            "[$host]"
        } else {
            host
        }
        val url = "http://$requestHost:$port$path"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
            }
        }
        try {
            val requestBody = body?.toString()?.toByteArray(StandardCharsets.UTF_8)
            if (requestBody != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length streaming sends Content-Length equal to the UTF-8 byte count, not
                // the character count. For example, "é" counts as 2 bytes.
                connection.setFixedLengthStreamingMode(requestBody.size)
                connection.outputStream.use { stream -> stream.write(requestBody) }
            }

            val status = connection.responseCode
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val responseText = stream?.bufferedReader(Charsets.UTF_8).use { reader ->
                reader?.readText().orEmpty()
            }
            val json = try {
                JSONObject(responseText.ifBlank { "{}" })
            } catch (_: Exception) {
                JSONObject()
            }
            if (status !in 200..299) {
                val fallback = "HTTP $status"
                throw LocalHttpException(status, json.optString("error", fallback))
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Waits up to 1.2 s for discovery to start or fail, then sleeps for the whole budget while
     * callbacks collect services. The outcome of that wait is not checked, so the sleep happens
     * even after a start failure, and the call lasts up to timeoutMs + 1200 ms.
     */
    private fun discoverServices(timeoutMs: Long): List<NsdServiceInfo> {
        val discovered = mutableListOf<NsdServiceInfo>()
        val latch = CountDownLatch(1)
        var started = false
        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                latch.countDown()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

            override fun onDiscoveryStarted(serviceType: String) {
                started = true
                latch.countDown()
            }

            override fun onDiscoveryStopped(serviceType: String) = Unit

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                synchronized(discovered) {
                    // Deduplicates by service name only. The same name reported on two interfaces
                    // is kept once, with its first entry.
                    if (discovered.none { it.serviceName == serviceInfo.serviceName }) {
                        discovered.add(serviceInfo)
                    }
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
        }

        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            latch.await(1_200L, TimeUnit.MILLISECONDS)
            Thread.sleep(timeoutMs)
        } finally {
            // Stops discovery only if onDiscoveryStarted fired. Any exception from the stop call
            // is ignored.
            if (started) {
                try {
                    nsdManager.stopServiceDiscovery(listener)
                } catch (_: Exception) {
                }
            }
        }
        // Copies under the same lock the callbacks use, since late onServiceFound calls may still
        // arrive.
        return synchronized(discovered) { discovered.toList() }
    }

    /**
     * Resolves one service and waits at most 3.5 s; a failure or timeout returns null. discoverTv
     * resolves services one after another, so four silent services add up to 14 s on top of the
     * browse.
     */
    private fun resolveService(service: NsdServiceInfo): NsdServiceInfo? {
        val latch = CountDownLatch(1)
        var resolved: NsdServiceInfo? = null
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                latch.countDown()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                resolved = serviceInfo
                latch.countDown()
            }
        }
        @Suppress("DEPRECATION")
        nsdManager.resolveService(service, listener)
        latch.await(3_500L, TimeUnit.MILLISECONDS)
        return resolved
    }

    /**
     * DEFAULT_PORT serves both as the NSD fallback and as the only subnet-scan port. The connect
     * and read timeouts apply to JSON requests, while media calls use their own 10 s and 30 s.
     */
    companion object {
        private const val PREFS = "masjid_remote_tv_local"
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
        private const val KEY_PLAYER_ID = "player_id"
        private const val KEY_TOKEN = "control_token"
        private const val KEY_MOSQUE_PUBLIC_ID = "mosque_public_id"
        private const val KEY_MOSQUE_NAME = "mosque_name"
        private const val SERVICE_TYPE = "_masjidtv._tcp"
        private const val DEFAULT_PORT = 8765
        private const val CONNECT_TIMEOUT_MS = 4_000
        private const val READ_TIMEOUT_MS = 6_000
        private const val DISCOVERY_TIMEOUT_MS = 12_000L
    }
}
