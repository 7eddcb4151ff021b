/*
 * Starts the TV's local command server on its fixed port against a fresh local database, then
 * sends it raw HTTP requests for media uploads and live mode. Each case checks the status and
 * error code that come back. The bearer token is derived from the same player token the server
 * receives in init, so authentication passes and only the validation under test decides the
 * answer.
 */
package com.rennovel.masjidtv

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** The TV's local API refuses media and live commands it cannot play. */
@RunWith(RobolectricTestRunner::class)
class TvMediaLiveRoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val database = TvLocalDatabase(app)
    private val server = TvRemoteCommandServer(app, database, { "player-1" }, {}, {})
    private val playerToken = "p".repeat(40)

    init {
        server.syncControlCredential(playerToken)
        server.start()
    }

    // The port is fixed: every test frees it.
    @After fun stopServer() = server.stop()

    /**
     * Lower-case hex of the SHA-256 digest, two digits per byte.
     */
    private fun sha256Hex(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The status code and the error of one request to the TV's local API. */
    private fun request(method: String, path: String, body: ByteArray, headers: Map<String, String>): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:${TvRemoteCommandServer.PORT}$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The bearer value is the hex SHA-256 of a fixed prefix joined to the hex SHA-256 of the
        // player token.
        connection.setRequestProperty("Authorization", "Bearer " + sha256Hex("masjid-tv-local-control-v1|" + sha256Hex(playerToken)))
        headers.forEach(connection::setRequestProperty)
        connection.doOutput = true
        connection.outputStream.use { it.write(body) }
        // Codes of 400 and up arrive on the error stream; optString yields an empty string when
        // the JSON has no error field, which is what the accepted live case expects.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to JSONObject(stream.bufferedReader().readText()).optString("error")
    }

    /**
     * Every upload targets the same media id with a fixed height of 1080, so only the type, width
     * and body change between cases.
     */
    private fun upload(type: String, width: Int, body: ByteArray) = request("PUT", "/v1/media/foto-1", body,
        mapOf("Content-Type" to "image/jpeg", "X-Media-Type" to type, "X-Width" to "$width", "X-Height" to "1080"))

    /**
     * The request id is built from the message length, so the three live calls carry different
     * ids: messages of 6, 201 and 200 characters give live-request-6, live-request-201 and
     * live-request-200.
     */
    private fun live(url: String, message: String) = request("PUT", "/v1/live",
        JSONObject().put("request_id", "live-request-" + message.length).put("live_mode_active", true).put("stream_url", url)
            .put("message", message).put("show_message", true).toString().toByteArray(),
        mapOf("Content-Type" to "application/json"))

    @Test fun uploadsTheTvCannotPlayAreRefused() {
        val jpeg = byteArrayOf(0xff.toByte(), 0xd8.toByte(), 0xff.toByte())
        assertEquals(422 to "invalid_media_type", upload("AUDIO", 1920, jpeg))
        // A width of 1920 passes the limit where 1921 does not.
        assertEquals(422 to "max_resolution_1920x1080", upload("IMAGE", 1921, jpeg))
        assertEquals(422 to "empty_media", upload("IMAGE", 1920, ByteArray(0)))
        // None of the refused uploads may leave a row in the database.
        assertEquals(emptyList<LocalMediaItem>(), database.getMediaItems())
    }

    @Test fun liveNeedsAStreamUrlAndAShortMessage() {
        assertEquals(422 to "invalid_live_stream_url", live("ftp://127.0.0.1:5000", "Kajian"))
        // The same tcp URL is refused with a 201-character message and accepted with 200
        // characters, while the ftp URL is refused outright.
        assertEquals(422 to "live_message_too_long", live("tcp://127.0.0.1:5000", "x".repeat(201)))
        assertEquals(200 to "", live("tcp://127.0.0.1:5000", "x".repeat(200)))
    }
}
